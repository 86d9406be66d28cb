package app.facilities.pontoerp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin "PosicaoNativa": a ponte entre o JS e o PosicaoService.
 *
 * iniciar() recebe a URL, os identificadores e o segredo, guarda a
 * configuracao e sobe o servico nativo em primeiro plano.
 */
@CapacitorPlugin(name = "PosicaoNativa")
public class PosicaoNativaPlugin extends Plugin {

    @PluginMethod
    public void iniciar(PluginCall call) {
        Intent i = new Intent(getContext(), PosicaoService.class);
        i.putExtra("url", call.getString("url"));
        i.putExtra("orgId", call.getString("orgId"));
        i.putExtra("aparelhoId", call.getString("aparelhoId"));
        i.putExtra("segredo", call.getString("segredo"));
        // "uid" is put only when JS sends it.
        if (call.getString("uid") != null) i.putExtra("uid", call.getString("uid"));
        // Defaults to 30,000 ms (30 s) when not given.
        i.putExtra("intervaloMs", call.getInt("intervaloMs", 30000));
        // Saved before starting the service, so the configuration persists even if the start
        // fails.
        PosicaoService.salvarConfig(getContext(), i);
        try {
            ContextCompat.startForegroundService(getContext(), i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Falha ao iniciar o serviço de posição: " + e.getMessage());
        }
    }

    @PluginMethod
    public void parar(PluginCall call) {
        // The configuration is cleared before the service is stopped.
        PosicaoService.limparConfig(getContext());
        getContext().stopService(new Intent(getContext(), PosicaoService.class));
        call.resolve();
    }

    /** Tamanho da fila, desde quando falta internet ou GPS, se o GPS esta
     *  desligado e a hora da ultima leitura. */
    @PluginMethod
    public void estado(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences("posicao_nativa", Context.MODE_PRIVATE);
        JSObject r = new JSObject();
        r.put("pendentes", FilaDePosicoes.quantasLeituras(getContext()));
        r.put("semInternetDesde", p.getLong("ev_sem-internet", 0L));
        // sem-gps e gps-desligado contam juntos
        r.put("semGpsDesde", Math.max(p.getLong("ev_sem-gps", 0L), p.getLong("ev_gps-desligado", 0L)));
        // True whenever "ev_gps-desligado" holds a nonzero time.
        r.put("gpsDesligado", p.getLong("ev_gps-desligado", 0L) > 0L);
        r.put("ultimaLeitura", p.getLong("ultimoVivo", 0L));
        call.resolve(r);
    }
}
