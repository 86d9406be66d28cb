package app.facilities.pontoerp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * A partida do app neste computador: o Robolectric faz o papel do Android e cria a MainActivity;
 * esta classe faz o resto do papel do aparelho. Le linhas da entrada padrao:
 * <pre>
 *   Plugin.metodo {opcoes json}   chamada como o JS do Capacitor faz (androidBridge)
 *   conceder | negar              a pessoa concede ou nega as permissoes pedidas
 *   gps LAT LNG | gps desligado | gps ligado
 *   nfc UID [URL]                 uma etiqueta encostada no celular
 *   desligamento                  o aviso de desligamento do aparelho
 *   esperar SEGUNDOS
 * </pre>
 * Imprime cada resposta e evento que a ponte manda a pagina e, com "→", o que o app pede ao Android.
 * Substitutos do aparelho (nao sao o Android de verdade): o pacote do WebView (o Robolectric nao tem
 * um), o GPS e o NFC do Robolectric, e a etiqueta NFC, feita aqui com um INfcTag de mentira.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    final List<String> impresso = new ArrayList<>();
    boolean ecoar;
    ActivityController<MainActivity> controle;
    MainActivity app;
    private WebView web;
    private MessageHandler ponte;
    ServiceController<PosicaoService> servico;
    private String ultimoJs;
    private ShadowActivity.PermissionsRequest ultimoPedido, respondido;
    private int chamadas;

    @Test
    public void partida() throws Exception {
        ecoar = true;
        abrir(true);
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
        for (String linha; (linha = entrada.readLine()) != null; ) {
            try {
                if (!linha.isBlank()) executar(linha.trim());
            } catch (Exception e) {
                System.out.println("? " + e);
            }
        }
    }

    void abrir(boolean temNfc) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowNfcAdapter.setNfcHardwareExists(temNfc);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, temNfc);
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        app = controle.get();
        if (temNfc) shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        web = app.getBridge().getWebView();
        ponte = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        assentar();
    }

    /** Uma linha da entrada; devolve o que ela imprimiu. */
    List<String> executar(String linha) throws Exception {
        int antes = impresso.size();
        String[] p = linha.split("\\s+", 3);
        LocationManager gps = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        switch (p[0]) {
            case "conceder":
            case "negar":
                // Como o Android: o resultado volta pelo pedido de permissoes da atividade.
                ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
                if (pedido == null || pedido == respondido) break;
                respondido = pedido;
                if (p[0].equals("conceder")) shadowOf(app.getApplication()).grantPermissions(pedido.requestedPermissions);
                int[] respostas = new int[pedido.requestedPermissions.length];
                Arrays.fill(respostas, p[0].equals("conceder") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", pedido.requestCode, -1,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, respostas));
                break;
            case "gps":
                if (p[1].equals("desligado") || p[1].equals("ligado")) {
                    shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, p[1].equals("ligado"));
                    break;
                }
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(p[1]));
                l.setLongitude(Double.parseDouble(p[2]));
                l.setAccuracy(5f);
                l.setTime(System.currentTimeMillis());
                l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(gps).simulateLocation(l);
                break;
            case "nfc":
                shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(etiqueta(p[1], p.length > 2 ? p[2] : null));
                break;
            case "desligamento":
                app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
                break;
            case "esperar":
                for (int s = Integer.parseInt(p[1]); s > 0; s--) {
                    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                    assentar();
                }
                break;
            default:
                String[] pm = linha.split("[.\\s]", 3);
                JSONObject msg = new JSONObject().put("type", "message").put("callbackId", String.valueOf(++chamadas))
                    .put("pluginId", pm[0]).put("methodName", pm[1])
                    .put("options", new JSONObject(pm.length > 2 ? pm[2] : "{}"));
                ponte.postMessage(msg.toString());
        }
        assentar();
        return impresso.subList(antes, impresso.size());
    }

    /** Deixa o app trabalhar ate parar: a thread dos plugins, a dos envios e a thread principal. */
    private void assentar() {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        boolean mexeu = true;
        while (mexeu) {
            mexeu = false;
            try {
                CountDownLatch plugins = new CountDownLatch(1);
                app.getBridge().execute(plugins::countDown);
                plugins.await(10, TimeUnit.SECONDS);
                PosicaoService.ENVIO.submit(() -> { }).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            while (!principal.isIdle()) {
                principal.runOneTask();
                mexeu = true;
                String js = shadowOf(web).getLastEvaluatedJavascript();
                if (js != ultimoJs && js != null) {
                    ultimoJs = js;
                    imprimir(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                }
            }
            mexeu |= androidAtende();
        }
    }

    /** O que o app pediu ao Android: permissoes, telas e o servico. */
    private boolean androidAtende() {
        boolean algum = false;
        ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
        if (pedido != ultimoPedido) {
            ultimoPedido = pedido;
            imprimir("→ permissões " + Arrays.toString(pedido.requestedPermissions));
        }
        for (Intent i; (i = shadowOf(app.getApplication()).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) imprimir("→ tela " + i.getAction() + (i.getData() == null ? "" : " " + i.getData()));
        }
        for (Intent i; (i = shadowOf(app.getApplication()).getNextStartedService()) != null; algum = true) {
            imprimir("→ serviço iniciado");
            if (servico == null) servico = Robolectric.buildService(PosicaoService.class, i).create();
            servico.withIntent(i).startCommand(0, 1);
        }
        if (shadowOf(app.getApplication()).getNextStoppedService() != null && servico != null) {
            imprimir("→ serviço parado");
            servico.destroy();
            servico = null;
            algum = true;
        }
        return algum;
    }

    private void imprimir(String s) {
        impresso.add(s);
        if (ecoar) System.out.println(s);
    }

    /** Uma etiqueta NfcA; com URL, tambem Ndef com um registro URI. */
    static Tag etiqueta(String uid, String url) throws Exception {
        byte[] id = new byte[uid.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        NdefMessage m = url == null ? null : new NdefMessage(NdefRecord.createUri(url));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, m);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Class<?> servico = Class.forName("android.nfc.INfcTag");
        Object falso = Proxy.newProxyInstance(servico.getClassLoader(), new Class<?>[]{servico}, (o, met, args) -> {
            switch (met.getName()) {
                case "isTagUpToDate": case "isNdef": return true;
                case "ndefRead": return m;
                default: return met.getReturnType() == int.class ? 0 : met.getReturnType() == boolean.class ? false : null;
            }
        });
        int[] techs = url == null ? new int[]{1} : new int[]{1, 6};
        Bundle[] extras = url == null ? new Bundle[]{new Bundle()} : new Bundle[]{new Bundle(), ndef};
        Tag tag = Tag.class.getConstructor(byte[].class, int[].class, Bundle[].class, int.class, long.class, servico)
            .newInstance(id, techs, extras, 1, 0L, falso);
        // O connect() do Robolectric nao marca a tecnologia conectada na etiqueta: marcamos aqui.
        tag.setConnectedTechnology(6);
        return tag;
    }
}
