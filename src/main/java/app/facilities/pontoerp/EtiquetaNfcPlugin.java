package app.facilities.pontoerp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin "EtiquetaNfc" - leitura de etiquetas NFC com o programa aberto, pelo
 * modo leitor do Android.
 *
 * Este plugin so entrega o evento de leitura (UID, tecnologias, instante da
 * leitura e, se houver, a URL gravada na etiqueta).
 */
@CapacitorPlugin(name = "EtiquetaNfc")
public class EtiquetaNfcPlugin extends Plugin {

    /** NFC-A, B, F e V, sem o som do sistema a cada leitura. */
    private static final int FLAGS =
        NfcAdapter.FLAG_READER_NFC_A
      | NfcAdapter.FLAG_READER_NFC_B
      | NfcAdapter.FLAG_READER_NFC_F
      | NfcAdapter.FLAG_READER_NFC_V
      | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

    /**
     * Set true only after enableReaderMode succeeds, and cleared only by desligar. Pausing keeps
     * it true, so handleOnResume knows to turn the reader back on.
     */
    private boolean escutando = false;

    /**
     * Null means either no activity is attached or the device has no NFC. Callers treat both cases
     * as "no NFC".
     */
    private NfcAdapter adaptador() {
        Activity a = getActivity();
        return a == null ? null : NfcAdapter.getDefaultAdapter(a);
    }

    /** Estado atual: se o celular tem NFC, se esta ligado e se esta escutando. */
    @PluginMethod
    public void estado(PluginCall call) {
        NfcAdapter n = adaptador();
        JSObject r = new JSObject();
        r.put("temNfc", n != null);
        r.put("ligado", n != null && n.isEnabled());
        r.put("escutando", escutando);
        call.resolve(r);
    }

    /** Comeca a escutar. Cada leitura chega pelo evento "etiqueta", ate
     *  {@link #pararEscuta} ser chamado. */
    @PluginMethod
    public void iniciarEscuta(PluginCall call) {
        NfcAdapter n = adaptador();
        if (n == null) {
            call.reject("Este celular não tem NFC.", "SEM_NFC");
            return;
        }
        if (!n.isEnabled()) {
            // O programa nao tem como ligar o NFC: so nos ajustes do aparelho.
            call.reject("O NFC está desligado nos ajustes do celular.", "NFC_DESLIGADO");
            return;
        }
        Activity a = getActivity();
        // The reader is enabled on the UI thread, and the call resolves only after that succeeds.
        // On failure the call is rejected with "FALHA" and escutando keeps its old value.
        a.runOnUiThread(() -> {
            try {
                Bundle opcoes = new Bundle();
                // Intervalo da checagem de presenca da etiqueta, em ms
                opcoes.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                n.enableReaderMode(a, this::aoLer, FLAGS, opcoes);
                escutando = true;
                call.resolve();
            } catch (Exception e) {
                call.reject("Não foi possível ligar a leitura de NFC: " + e.getMessage(), "FALHA");
            }
        });
    }

    @PluginMethod
    public void pararEscuta(PluginCall call) {
        desligar();
        call.resolve();
    }

    /** Abre os ajustes de NFC do Android (ou os de conexoes sem fio, se nao houver). */
    @PluginMethod
    public void abrirAjustes(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_NFC_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            // Fallback used when the NFC settings screen can't be started.
            Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    private void desligar() {
        NfcAdapter n = adaptador();
        Activity a = getActivity();
        // The flag is cleared before the null check, so stopping always resets it even without an
        // adapter or activity. A later resume then won't re-enable the reader.
        escutando = false;
        if (n == null || a == null) return;
        a.runOnUiThread(() -> {
            try { n.disableReaderMode(a); }
            catch (Exception ignorar) {}
        });
    }

    /** Chega na thread do modo leitor (nao na da interface). */
    private void aoLer(Tag tag) {
        JSObject r = new JSObject();
        r.put("uid", hex(tag.getId()));
        JSArray techs = new JSArray();
        // Keeps only the class name after the last dot, e.g. "android.nfc.tech.NfcA" becomes
        // "NfcA".
        for (String t : tag.getTechList()) techs.put(t.substring(t.lastIndexOf('.') + 1));
        r.put("tecnologias", techs);
        r.put("em", System.currentTimeMillis());
        // URL gravada na etiqueta (registro NDEF), se houver
        String url = urlDaEtiqueta(tag);
        if (url != null) r.put("url", url);
        notifyListeners("etiqueta", r);
    }

    /** Le a URI do registro NDEF da etiqueta, se houver. Nao escreve nada. */
    private static String urlDaEtiqueta(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) return null;
        try {
            ndef.connect();
            NdefMessage m = ndef.getNdefMessage();
            if (m == null) return null;
            for (NdefRecord rec : m.getRecords()) {
                // Records that don't convert to a URI are skipped, and the first one that does is
                // returned.
                Uri u = rec.toUri();
                if (u != null) return u.toString();
            }
        } catch (Exception ignorar) {
            // Etiqueta ilegivel: nao ha URL
        } finally {
            try { ndef.close(); } catch (Exception ignorar) {}
        }
        return null;
    }

    private static String hex(byte[] b) {
        // A null ID gives an empty "uid".
        if (b == null) return "";
        StringBuilder s = new StringBuilder();
        // Two uppercase hex digits per byte, e.g. bytes 0x04, 0xA1 give "04A1". Negative bytes
        // still print as two digits.
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    /** App saiu da frente: desliga o leitor, mas fica {@code escutando = true}
     *  para que {@link #handleOnResume} o ligue de novo. */
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // With escutando true, pausing only turns the reader off and leaves the flag set.
        if (!escutando) return;
        NfcAdapter n = adaptador();
        Activity a = getActivity();
        if (n != null && a != null) {
            try { n.disableReaderMode(a); } catch (Exception ignorar) {}
        }
    }

    /** Volta para frente: se estava escutando, religa o leitor. */
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (!escutando) return;
        NfcAdapter n = adaptador();
        Activity a = getActivity();
        // If NFC was switched off while the app was away, the reader stays off but escutando stays
        // true, so the next resume tries again.
        if (n == null || a == null || !n.isEnabled()) return;
        // Same 250 ms delay and FLAGS as iniciarEscuta; keep the two in step.
        Bundle opcoes = new Bundle();
        opcoes.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
        try {
            n.enableReaderMode(a, this::aoLer, FLAGS, opcoes);
        } catch (Exception ignorar) {
            // Sem a escuta e' melhor que derrubar o programa
        }
    }
}
