package app.facilities.pontoerp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Recebe o aviso de desligamento do aparelho (ACTION_SHUTDOWN ou
 * QUICKBOOT_POWEROFF) e, se o monitoramento estiver ativo, anota a hora em
 * "desligouEm".
 */
public class DesligamentoReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String acao = intent.getAction();
        // Only the two shutdown broadcasts record a time. Any other action returns before the
        // preferences are opened, so nothing is written for it.
        if (!Intent.ACTION_SHUTDOWN.equals(acao)
            && !"android.intent.action.QUICKBOOT_POWEROFF".equals(acao)) return;
        SharedPreferences p = context.getSharedPreferences("posicao_nativa", Context.MODE_PRIVATE);
        if (!p.getBoolean("ativo", false)) return; // não estava monitorando
        // commit() (síncrono): grava antes de o aparelho desligar.
        p.edit().putLong("desligouEm", System.currentTimeMillis()).commit();
    }
}
