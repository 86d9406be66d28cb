package app.facilities.pontoerp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * The request codes are never compared; every permission result leads to garantirSegundoPlano.
     */
    private static final int REQ_CAMERA = 100;
    private static final int REQ_BG_LOCATION = 101;
    private boolean segundoPlanoPedido;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins proprios registrados antes de super.onCreate(), que inicia a ponte.
        registerPlugin(PosicaoNativaPlugin.class);
        registerPlugin(EtiquetaNfcPlugin.class);
        super.onCreate(savedInstanceState);
        boolean semCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;
        boolean semGps = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
        if (semCamera || semGps) {
            // Asked together. Whatever the answer, onRequestPermissionsResult goes on to
            // garantirSegundoPlano.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQ_CAMERA);
        } else {
            garantirSegundoPlano();
        }
    }

    /**
     * Pede a localizacao em segundo plano (Android 10+) e, quando ja nao
     * falta, pede para o app ficar fora da otimizacao de bateria.
     */
    private void garantirSegundoPlano() {
        // Background location is asked only on Android 10+, once fine location is granted, and a
        // single time: a denial goes on to the battery step.
        // Returning here defers the battery request to the next permission result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                && !segundoPlanoPedido) {
            segundoPlanoPedido = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ_BG_LOCATION);
            return;
        }
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Opens the exemption screen only when the app isn't exempt already. Exceptions are
            // ignored, e.g. when no activity handles the intent.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(i);
            }
        } catch (Exception ignorar) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Chains the steps: camera/GPS, then background location, then battery.
        garantirSegundoPlano();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
