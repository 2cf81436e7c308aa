package com.dorlerix.lectorintegrado;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Plugin para usar el lector integrado del equipo desde el WebView.
 *
 * <ol>
 *   <li>Escucha broadcasts de barrido con filtros explícitos (ver {@link #escuchar()}).</li>
 *   <li>Ofrece, en lectores con servicio de barrido Hikvision, un broadcast explícito con paquete
 *       para disparar el gatillo desde la pantalla (ver {@link #disparar(PluginCall)}).</li>
 * </ol>
 */
@CapacitorPlugin(name = "LectorIntegrado")
public class LectorIntegradoPlugin extends Plugin {

    /** Tamaño máximo tolerado para un código; por encima se descarta. */
    static final int LARGO_MAXIMO = 4096;
    /** Paquete del servicio de barrido en lectores Hikvision. */
    static final String HIKVISION_SERVICIO = "com.hikvision.scanservice";
    /** Broadcast explícito que dispara el escaneo en lectores Hikvision. */
    static final String HIKVISION_GATILLO = "com.hikvision.keyevent.CENTERSCAN";

    /** Broadcasts de resultado de barrido conocidos. */
    static final String[] ACCIONES = {
        "android.intent.ACTION_SCAN_OUTPUT",
        "com.hikvision.ACTION_SCAN_RESULT",
        "android.intent.ACTION_DECODE_DATA",
        "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED",
        "android.intent.action.SCANRESULT",
        "nlscan.action.SCANNER_RESULT",
        "com.android.server.scannerservice.broadcast",
        "scan.rcv.message",
    };

    /** Claves candidatas donde el fabricante mete el código de barras. */
    static final String[] CLAVES_TEXTO = {
        "barcode", "barcode_string", "data", "value",
        "scannerdata", "SCAN_BARCODE1", "decode_data", "barcodeData",
    };

    /** Claves candidatas con el código como bytes. */
    static final String[] CLAVES_BYTES = {"rawData", "barocode", "barcode", "data"};

    /** Extras conocidos que NO son el código (se saltan en la búsqueda de último recurso). */
    static final Set<String> CLAVES_NO_CODIGO = new HashSet<>(Arrays.asList(
        "codeType", "codeTypeName", "barcodeType", "length", "type", "symbology", "jpegData"
    ));

    private BroadcastReceiver receptor;

    @Override
    public void load() {
        escuchar();
    }

    @Override
    protected void handleOnResume() {
        escuchar();
    }

    @Override
    protected void handleOnPause() {
        dejarDeEscuchar();
    }

    @Override
    protected void handleOnDestroy() {
        dejarDeEscuchar();
    }

    private synchronized void escuchar() {
        if (receptor != null) return;
        IntentFilter filtro = new IntentFilter();
        for (String accion : ACCIONES) {
            filtro.addAction(accion);
        }
        receptor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String codigo = extraerCodigo(intent.getExtras());
                if (codigo == null) return;
                JSObject datos = new JSObject();
                datos.put("codigo", codigo);
                datos.put("accion", intent.getAction());
                notifyListeners("lectura", datos);
            }
        };
        // EXPORTED: los broadcasts de barrido los envían otras apps (el servicio del fabricante).
        ContextCompat.registerReceiver(getContext(), receptor, filtro,
            ContextCompat.RECEIVER_EXPORTED);
    }

    private synchronized void dejarDeEscuchar() {
        if (receptor == null) return;
        try {
            getContext().unregisterReceiver(receptor);
        } catch (IllegalArgumentException ignorado) {
            // ya estaba quitado
        }
        receptor = null;
    }

    /** Saca el código de barras de los extras, sin importar la clave del fabricante. */
    static String extraerCodigo(Bundle extras) {
        if (extras == null) return null;

        for (String clave : CLAVES_TEXTO) {
            Object valor = extras.get(clave);
            if (valor instanceof String) {
                String codigo = limpiar((String) valor);
                if (codigo != null) return codigo;
            }
        }

        for (String clave : CLAVES_BYTES) {
            Object valor = extras.get(clave);
            if (valor instanceof byte[]) {
                String codigo = limpiar(new String((byte[]) valor, StandardCharsets.UTF_8));
                if (codigo != null) return codigo;
            }
        }

        // Último recurso: el primer String no-metadato de los extras.
        for (String clave : extras.keySet()) {
            if (CLAVES_NO_CODIGO.contains(clave)) continue;
            Object valor = extras.get(clave);
            if (valor instanceof String) {
                String codigo = limpiar((String) valor);
                if (codigo != null) return codigo;
            }
        }
        return null;
    }

    /** Quita caracteres nulos y espacios; descarta vacío o demasiado largo. */
    static String limpiar(String bruto) {
        if (bruto == null) return null;
        String sinNull = bruto.replace("\u0000", "").trim();
        if (sinNull.isEmpty() || sinNull.length() > LARGO_MAXIMO) return null;
        return sinNull;
    }

    /** Indica si está instalado el servicio de barrido Hikvision. */
    private boolean tieneServicioHikvision() {
        try {
            getContext().getPackageManager().getPackageInfo(HIKVISION_SERVICIO, 0);
            return true;
        } catch (PackageManager.NameNotFoundException no) {
            return false;
        }
    }

    /** Info del lector. {@code disparo} indica si se puede gatillar el barrido desde la pantalla. */
    @PluginMethod
    public void estado(PluginCall call) {
        boolean tieneDisparo = tieneServicioHikvision();
        JSObject resultado = new JSObject();
        resultado.put("fabricante", Build.MANUFACTURER);
        resultado.put("modelo", Build.MODEL);
        resultado.put("integrado", tieneDisparo);
        resultado.put("disparo", tieneDisparo);
        call.resolve(resultado);
    }

    /**
     * Dispara el escaneo del lector integrado (gatillo de software). Solo funciona si el equipo
     * tiene el servicio de barrido Hikvision; en el resto se rechaza con {@code SIN_DISPARO}.
     */
    @PluginMethod
    public void disparar(PluginCall call) {
        if (!tieneServicioHikvision()) {
            call.reject("Este equipo no tiene un lector que se pueda disparar desde la pantalla.", "SIN_DISPARO");
            return;
        }
        Intent gatillo = new Intent(HIKVISION_GATILLO);
        gatillo.setPackage(HIKVISION_SERVICIO);
        boolean activo = Boolean.TRUE.equals(call.getBoolean("activo", true));
        gatillo.putExtra("flag", activo ? 1 : 0);
        getContext().sendBroadcast(gatillo);
        call.resolve();
    }
}
