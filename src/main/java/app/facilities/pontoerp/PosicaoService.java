package app.facilities.pontoerp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servico em primeiro plano que le o GPS a cada "intervaloMs", guarda cada
 * leitura na {@link FilaDePosicoes} e envia a fila ao servidor do ERP.
 *
 * Os eventos (sem-internet, gps-desligado, sem-gps, desligado) ficam nas
 * preferencias como "ev_<tipo>" = desde quando (0 = nao esta acontecendo) e,
 * quando terminam, entram na fila com inicio e fim.
 */
public class PosicaoService extends Service implements LocationListener {

    static final String PREFS = "posicao_nativa";
    private static final String CANAL = "posicao";
    /** Quantas linhas de cada arquivo vao num envio. */
    private static final int LOTE = 1000;
    /** Os envios saem numa thread so, fora da thread da interface, um de cada vez. */
    static final ExecutorService ENVIO = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable aCadaIntervalo = this::aCadaIntervalo;
    private SharedPreferences p;
    private LocationManager gps;
    private int intervaloMs;
    /** Relogio do aparelho (elapsedRealtime) na ultima leitura do GPS, ou no inicio do servico. */
    private long ultimaLeitura;

    /** Guarda a configuracao que o plugin recebeu do JS e marca o monitoramento como ativo. */
    public static void salvarConfig(Context c, Intent i) {
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("url", i.getStringExtra("url"))
            .putString("orgId", i.getStringExtra("orgId"))
            .putString("aparelhoId", i.getStringExtra("aparelhoId"))
            .putString("segredo", i.getStringExtra("segredo"))
            .putString("uid", i.getStringExtra("uid"))
            .putInt("intervaloMs", i.getIntExtra("intervaloMs", 30000))
            .putBoolean("ativo", true)
            .commit();
    }

    /** Apaga a configuracao; o DesligamentoReceiver passa a ignorar os desligamentos. */
    public static void limparConfig(Context c) {
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .remove("url").remove("orgId").remove("aparelhoId").remove("segredo").remove("uid")
            .remove("intervaloMs")
            .putBoolean("ativo", false)
            .commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sem intent (o Android reiniciou o servico) vale a configuracao guardada, que e' sempre a usada.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CANAL, "Posição",
                NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Enviando a posição ao ERP")
            .setOngoing(true)
            .build());
        p = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!p.getBoolean("ativo", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        parar();
        intervaloMs = p.getInt("intervaloMs", 30000);
        ultimaLeitura = SystemClock.elapsedRealtime();
        FilaDePosicoes.compactarTudo(this);
        // O aparelho foi desligado durante o monitoramento: evento de la ate agora.
        long desligouEm = p.getLong("desligouEm", 0L);
        if (desligouEm > 0L) {
            p.edit().putLong("ev_desligado", desligouEm).remove("desligouEm").commit();
            terminarEvento("desligado");
        }
        gps = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (gps.isProviderEnabled(LocationManager.GPS_PROVIDER)) onProviderEnabled(LocationManager.GPS_PROVIDER);
        else onProviderDisabled(LocationManager.GPS_PROVIDER);
        try {
            gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervaloMs, 0f, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w("PosicaoService", "sem permissão de localização", e);
        }
        handler.postDelayed(aCadaIntervalo, intervaloMs);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        parar();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Tira o pedido de leituras e o relogio. */
    private void parar() {
        handler.removeCallbacks(aCadaIntervalo);
        if (gps != null) gps.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location l) {
        ultimaLeitura = SystemClock.elapsedRealtime();
        try {
            JSONObject leitura = new JSONObject();
            leitura.put("em", l.getTime());
            leitura.put("lat", l.getLatitude());
            leitura.put("lng", l.getLongitude());
            leitura.put("precisao", l.getAccuracy());
            FilaDePosicoes.guardarLeitura(this, leitura);
        } catch (Exception e) {
            Log.w("PosicaoService", "leitura inválida", e);
        }
        p.edit().putLong("ultimoVivo", l.getTime()).apply();
        terminarEvento("sem-gps");
        enviar();
    }

    @Override
    public void onProviderEnabled(String provider) {
        terminarEvento("gps-desligado");
    }

    @Override
    public void onProviderDisabled(String provider) {
        iniciarEvento("gps-desligado");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /** Confere se o GPS (ligado) ficou dois intervalos sem leitura e envia a fila. */
    private void aCadaIntervalo() {
        if (gps.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && SystemClock.elapsedRealtime() - ultimaLeitura >= 2L * intervaloMs) {
            iniciarEvento("sem-gps");
        }
        enviar();
        handler.postDelayed(aCadaIntervalo, intervaloMs);
    }

    private void iniciarEvento(String tipo) {
        if (p.getLong("ev_" + tipo, 0L) == 0L) {
            p.edit().putLong("ev_" + tipo, System.currentTimeMillis()).commit();
        }
    }

    /** Se o evento estava acontecendo, poe na fila com inicio e fim e zera. */
    private void terminarEvento(String tipo) {
        long inicio = p.getLong("ev_" + tipo, 0L);
        if (inicio == 0L) return;
        try {
            JSONObject ev = new JSONObject();
            ev.put("tipo", tipo);
            ev.put("inicio", inicio);
            ev.put("fim", System.currentTimeMillis());
            FilaDePosicoes.guardarEvento(this, ev);
        } catch (Exception e) {
            Log.w("PosicaoService", "evento inválido", e);
        }
        p.edit().putLong("ev_" + tipo, 0L).commit();
    }

    private void enviar() {
        String url = p.getString("url", null);
        JSONObject corpo = new JSONObject();
        try {
            corpo.put("orgId", p.getString("orgId", null));
            corpo.put("aparelhoId", p.getString("aparelhoId", null));
            corpo.put("uid", p.getString("uid", null));
            corpo.put("segredo", p.getString("segredo", null));
        } catch (Exception e) {
            return;
        }
        ENVIO.execute(() -> enviar(url, corpo));
    }

    /** Um POST com as primeiras linhas das duas filas; so um 2xx as tira da fila. */
    private void enviar(String url, JSONObject corpo) {
        List<FilaDePosicoes.Linha> leituras = FilaDePosicoes.primeiras(this, FilaDePosicoes.LEITURAS, LOTE);
        List<FilaDePosicoes.Linha> eventos = FilaDePosicoes.primeiras(this, FilaDePosicoes.EVENTOS, LOTE);
        if (leituras.isEmpty() && eventos.isEmpty() && p.getLong("ev_sem-internet", 0L) == 0L) return;
        int status;
        try {
            corpo.put("leituras", json(leituras));
            corpo.put("eventos", json(eventos));
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream o = con.getOutputStream()) {
                o.write(corpo.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = con.getResponseCode();
            con.disconnect();
        } catch (Exception e) {
            Log.w("PosicaoService", "não consegui enviar", e);
            iniciarEvento("sem-internet");
            return;
        }
        terminarEvento("sem-internet");
        if (status / 100 != 2) return; // fica na fila para o proximo envio
        FilaDePosicoes.tirar(this, FilaDePosicoes.LEITURAS, textos(leituras));
        FilaDePosicoes.tirar(this, FilaDePosicoes.EVENTOS, textos(eventos));
    }

    private static JSONArray json(List<FilaDePosicoes.Linha> linhas) {
        JSONArray a = new JSONArray();
        for (FilaDePosicoes.Linha l : linhas) a.put(l.json);
        return a;
    }

    private static List<String> textos(List<FilaDePosicoes.Linha> linhas) {
        List<String> t = new ArrayList<>();
        for (FilaDePosicoes.Linha l : linhas) t.add(l.texto);
        return t;
    }
}
