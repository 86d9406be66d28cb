package app.facilities.pontoerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.nfc.NfcAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class PontoErpTest {

    private HttpServer servidor;
    private final List<JSONObject> recebidos = new CopyOnWriteArrayList<>();
    private int status = 200;
    private final Inicio i = new Inicio();

    @Before
    public void subirServidor() throws Exception {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", t -> {
            try {
                recebidos.add(new JSONObject(new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            t.sendResponseHeaders(status, -1);
            t.close();
        });
        servidor.start();
        i.abrir(true);
    }

    @After
    public void descerServidor() {
        servidor.stop(0);
    }

    /** O "data" (ou o "error") da ultima resposta que a linha trouxe. */
    private JSONObject resposta(String linha) throws Exception {
        List<String> s = i.executar(linha);
        JSONObject r = new JSONObject(s.get(s.size() - 1));
        return r.optBoolean("success") ? r.optJSONObject("data") : r.getJSONObject("error");
    }

    private SharedPreferences prefs() {
        return i.app.getSharedPreferences("posicao_nativa", Context.MODE_PRIVATE);
    }

    private void iniciar(String url) throws Exception {
        i.executar("PosicaoNativa.iniciar {\"url\":\"" + url + "\",\"orgId\":\"o1\",\"aparelhoId\":\"a1\",\"segredo\":\"s\",\"intervaloMs\":1000}");
    }

    private String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/posicoes";
    }

    private JSONArray recebido(String campo) throws Exception {
        JSONArray todos = new JSONArray();
        for (JSONObject r : recebidos) for (int k = 0; k < r.getJSONArray(campo).length(); k++) todos.put(r.getJSONArray(campo).get(k));
        return todos;
    }

    @Test
    public void partidaPedePermissoesPassoAPasso() throws Exception {
        assertNotNull(i.app.getBridge().getPlugin("PosicaoNativa"));
        assertNotNull(i.app.getBridge().getPlugin("EtiquetaNfc"));
        assertTrue(i.impresso.contains("→ permissões [android.permission.CAMERA, android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION]"));
        assertEquals(List.of("→ permissões [android.permission.ACCESS_BACKGROUND_LOCATION]"), i.executar("conceder"));
        assertEquals(List.of("→ tela android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:app.facilities.pontoerp"), i.executar("conceder"));
    }

    @Test
    public void negarSegundoPlanoSegueParaABateria() throws Exception {
        i.executar("conceder");
        assertEquals(List.of("→ tela android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:app.facilities.pontoerp"), i.executar("negar"));
    }

    @Test
    public void iniciarEnviaCadaLeituraAoServidor() throws Exception {
        i.executar("conceder");
        i.executar("conceder");
        iniciar(url());
        assertTrue(prefs().getBoolean("ativo", false));
        assertNotNull(shadowOf(i.servico.get()).getLastForegroundNotification());
        i.executar("gps -23.5 -46.6");
        i.executar("esperar 1");
        i.executar("gps -23.7 -46.8");
        JSONArray leituras = recebido("leituras");
        assertEquals(2, leituras.length());
        assertEquals(-46.8, leituras.getJSONObject(1).getDouble("lng"), 0);
        assertTrue(leituras.getJSONObject(1).getLong("em") > 0);
        assertEquals("o1", recebidos.get(0).getString("orgId"));
        assertEquals(0, FilaDePosicoes.quantasLeituras(i.app));
    }

    @Test
    public void pararDesligaServicoEGps() throws Exception {
        i.executar("conceder");
        iniciar(url());
        i.executar("PosicaoNativa.parar");
        assertFalse(prefs().getBoolean("ativo", true));
        assertNull(i.servico);
        LocationManager gps = (LocationManager) i.app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void estadoMostraOQueOServicoAnotou() throws Exception {
        i.executar("conceder");
        iniciar("http://127.0.0.1:1/fechado");
        i.executar("esperar 2");
        assertTrue(resposta("PosicaoNativa.estado").getLong("semGpsDesde") > 0);
        i.executar("gps 1 2");
        JSONObject e = resposta("PosicaoNativa.estado");
        assertEquals(1, e.getInt("pendentes"));
        assertTrue(e.getLong("semInternetDesde") > 0);
        assertEquals(0, e.getLong("semGpsDesde"));
        assertTrue(e.getLong("ultimaLeitura") > 0);
        i.executar("gps desligado");
        e = resposta("PosicaoNativa.estado");
        assertTrue(e.getBoolean("gpsDesligado"));
        assertTrue(e.getLong("semGpsDesde") > 0);
        // A internet volta: o evento sem-internet entra na fila e vai no envio seguinte.
        iniciar(url());
        i.executar("gps ligado");
        i.executar("esperar 2");
        assertEquals(0, resposta("PosicaoNativa.estado").getLong("semInternetDesde"));
        assertEquals(0, FilaDePosicoes.quantasLeituras(i.app));
        assertEquals(1, recebido("leituras").length());
        assertTrue(recebido("eventos").toString().contains("\"tipo\":\"sem-internet\""));
        assertTrue(recebido("eventos").toString().contains("\"tipo\":\"gps-desligado\""));
    }

    @Test
    public void respostaQueNaoE2xxGuardaAsLinhas() throws Exception {
        status = 500;
        i.executar("conceder");
        iniciar(url());
        i.executar("gps 1 2");
        assertEquals(1, recebidos.size());
        assertEquals(1, resposta("PosicaoNativa.estado").getInt("pendentes"));
        assertEquals(0, prefs().getLong("ev_sem-internet", 0));
    }

    @Test
    public void desligamentoViraEventoNoInicio() throws Exception {
        i.executar("desligamento");
        assertFalse(prefs().contains("desligouEm"));
        prefs().edit().putBoolean("ativo", true).commit();
        new DesligamentoReceiver().onReceive(i.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(prefs().contains("desligouEm"));
        i.executar("desligamento");
        long desligouEm = prefs().getLong("desligouEm", 0);
        assertTrue(desligouEm > 0);
        iniciar(url());
        i.executar("esperar 1");
        assertFalse(prefs().contains("desligouEm"));
        JSONObject ev = recebido("eventos").getJSONObject(0);
        assertEquals("desligado", ev.getString("tipo"));
        assertEquals(desligouEm, ev.getLong("inicio"));
    }

    @Test
    public void etiquetaNfcEscutaEntregaELigaDeNovoNaVolta() throws Exception {
        JSONObject e = resposta("EtiquetaNfc.estado");
        assertTrue(e.getBoolean("temNfc") && e.getBoolean("ligado") && !e.getBoolean("escutando"));
        i.executar("EtiquetaNfc.addListener {\"eventName\":\"etiqueta\"}");
        i.executar("EtiquetaNfc.iniciarEscuta");
        e = resposta("nfc 04A1FF https://erp.exemplo/posto/7");
        assertEquals("04A1FF", e.getString("uid"));
        assertEquals("[\"NfcA\",\"Ndef\"]", e.getJSONArray("tecnologias").toString());
        assertEquals("https://erp.exemplo/posto/7", e.getString("url"));
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(i.app));
        i.controle.pause();
        assertFalse(nfc.isInReaderMode());
        i.controle.resume();
        assertTrue(nfc.isInReaderMode());
        i.executar("EtiquetaNfc.pararEscuta");
        assertFalse(nfc.isInReaderMode());
        assertFalse(resposta("EtiquetaNfc.estado").getBoolean("escutando"));
        assertEquals(List.of(), i.executar("nfc 0102"));
    }

    @Test
    public void etiquetaNfcRecusaSemNfcEDesligadoEAbreAjustes() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(i.app)).setEnabled(false);
        assertEquals("NFC_DESLIGADO", resposta("EtiquetaNfc.iniciarEscuta").getString("code"));
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("SEM_NFC", resposta("EtiquetaNfc.iniciarEscuta").getString("code"));
        assertTrue(i.executar("EtiquetaNfc.abrirAjustes").contains("→ tela android.settings.NFC_SETTINGS"));
    }

    private static void escrever(Context c, String arquivo, String texto) throws Exception {
        Files.writeString(new File(c.getFilesDir(), arquivo).toPath(), texto);
    }

    @Test
    public void filaTiraLinhasTortasEUmaCopiaPorLinhaEnviada() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        escrever(c, FilaDePosicoes.LEITURAS, "{\"em\":1}\nlixo\n{\"em\":1}\n{\"em\":2}\n");
        assertEquals(3, FilaDePosicoes.primeiras(c, FilaDePosicoes.LEITURAS, 10).size());
        FilaDePosicoes.tirar(c, FilaDePosicoes.LEITURAS, List.of("{\"em\":1}"));
        List<FilaDePosicoes.Linha> ficaram = FilaDePosicoes.primeiras(c, FilaDePosicoes.LEITURAS, 10);
        assertEquals("{\"em\":1}", ficaram.get(0).texto);
        assertEquals("{\"em\":2}", ficaram.get(1).texto);
        assertEquals(2, FilaDePosicoes.quantasLeituras(c));
    }

    @Test
    public void compactarTiraOsVelhosEOsMaisAntigosAcimaDoTeto() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        long agora = System.currentTimeMillis();
        StringBuilder s = new StringBuilder("{\"em\":" + (agora - FilaDePosicoes.IDADE_MAXIMA_MS - 1000) + "}\n");
        for (int k = 0; k <= FilaDePosicoes.MAX_LEITURAS; k++) s.append("{\"em\":").append(agora + k).append("}\n");
        escrever(c, FilaDePosicoes.LEITURAS, s.toString());
        FilaDePosicoes.compactarTudo(c);
        List<FilaDePosicoes.Linha> l = FilaDePosicoes.primeiras(c, FilaDePosicoes.LEITURAS, 1);
        assertEquals(FilaDePosicoes.MAX_LEITURAS, FilaDePosicoes.quantasLeituras(c));
        assertEquals(agora + 1, l.get(0).json.getLong("em"));
    }

    @Test
    public void acrescentarDepoisDeLinhaSemQuebraGuardaAsDuas() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        escrever(c, FilaDePosicoes.EVENTOS, "{\"inicio\":5}");
        FilaDePosicoes.guardarEvento(c, new JSONObject().put("inicio", 6));
        assertEquals(2, FilaDePosicoes.primeiras(c, FilaDePosicoes.EVENTOS, 10).size());
    }
}
