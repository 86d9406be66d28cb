package app.facilities.pontoerp;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A fila de envio em nativo: leituras e eventos guardados em arquivos JSONL
 * (uma linha JSON por item) no armazenamento interno do app.
 *
 * A TRAVA (synchronized) impede que duas threads deste processo mexam no
 * arquivo ao mesmo tempo. Todo acesso ao arquivo passa por aqui.
 */
public final class FilaDePosicoes {

    private FilaDePosicoes() {}

    /**
     * One lock for the whole process: every read and rewrite of the queue files happens while
     * holding it.
     */
    private static final Object TRAVA = new Object();

    /** Teto de itens por arquivo; acima dele, os mais velhos sao descartados. */
    static final int MAX_LEITURAS = 10000;
    static final int MAX_EVENTOS = 2000;
    /** Itens mais velhos que isso (72h) sao descartados na compactacao. */
    static final long IDADE_MAXIMA_MS = 3 * 24 * 60 * 60 * 1000L;
    /** A compactacao reescreve o arquivo inteiro; roda a cada 100 acrescimos. */
    private static final int ACRESCIMOS_POR_COMPACTACAO = 100;

    static final String LEITURAS = "fila_leituras.jsonl";
    static final String EVENTOS = "fila_eventos.jsonl";

    /** Quantos acrescimos por arquivo desde o inicio do processo. */
    private static final Map<String, Integer> ACRESCIMOS = new HashMap<>();

    /** Guarda uma leitura. */
    public static void guardarLeitura(Context c, JSONObject leitura) {
        acrescentar(c, LEITURAS, leitura, MAX_LEITURAS);
    }

    /** Guarda um evento. */
    public static void guardarEvento(Context c, JSONObject evento) {
        acrescentar(c, EVENTOS, evento, MAX_EVENTOS);
    }

    /**
     * As N primeiras linhas do arquivo, na ordem, cada uma com o seu
     * JSONObject. Linhas que nao sao JSON valido sao retiradas do arquivo.
     */
    public static List<Linha> primeiras(Context c, String arquivo, int n) {
        synchronized (TRAVA) {
            List<Linha> validas = new ArrayList<>();
            List<String> tortas = new ArrayList<>();
            for (String l : ler(c, arquivo)) {
                // At most n valid lines are returned. Malformed lines after that point aren't
                // examined and stay in the file until a later call reaches them.
                if (validas.size() >= n) break;
                try {
                    validas.add(new Linha(l, new JSONObject(l)));
                } catch (Exception ruim) {
                    tortas.add(l);
                }
            }
            // tirar takes TRAVA again; this works because synchronized is reentrant.
            if (!tortas.isEmpty()) tirar(c, arquivo, tortas);
            return validas;
        }
    }

    /**
     * Retira da fila as linhas enviadas, contando as repeticoes (duas linhas
     * podem ser identicas no texto): cada linha enviada retira uma ocorrencia.
     */
    public static void tirar(Context c, String arquivo, List<String> enviadas) {
        if (enviadas == null || enviadas.isEmpty()) return;
        synchronized (TRAVA) {
            Map<String, Integer> aTirar = new HashMap<>();
            // Counts occurrences. E.g. enviadas ["A","A","B"] removes the first two "A" lines and
            // the first "B"; a third "A" in the file stays.
            for (String l : enviadas) aTirar.put(l, aTirar.containsKey(l) ? aTirar.get(l) + 1 : 1);
            List<String> ficam = new ArrayList<>();
            for (String l : ler(c, arquivo)) {
                Integer n = aTirar.get(l);
                if (n != null && n > 0) aTirar.put(l, n - 1);
                else ficam.add(l);
            }
            // The file is rewritten even when no line matched.
            gravar(c, arquivo, ficam);
        }
    }

    /** Quantas leituras estao na fila. */
    public static int quantasLeituras(Context c) {
        synchronized (TRAVA) { return ler(c, LEITURAS).size(); }
    }

    /** Compacta os dois arquivos da fila. */
    public static void compactarTudo(Context c) {
        synchronized (TRAVA) {
            compactar(c, LEITURAS, MAX_LEITURAS);
            compactar(c, EVENTOS, MAX_EVENTOS);
        }
    }

    /** Acrescenta uma linha ao fim do arquivo e, de tempos em tempos, compacta. */
    private static void acrescentar(Context c, String arquivo, JSONObject linha, int teto) {
        synchronized (TRAVA) {
            File f = new File(c.getFilesDir(), arquivo);
            // Se a ultima gravacao ficou sem quebra de linha, fecha a linha antes
            // para nao grudar dois JSON na mesma linha.
            boolean faltaQuebra = terminaSemQuebra(f);
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true),
                    StandardCharsets.UTF_8)) {
                if (faltaQuebra) w.write('\n');
                w.write(linha.toString());
                w.write('\n');
            } catch (Exception e) {
                Log.w("FilaDePosicoes", "não consegui guardar em " + arquivo, e);
                return;
            }
            // Counted only after a successful write; a failed append returns earlier and doesn't
            // count.
            int n = (ACRESCIMOS.containsKey(arquivo) ? ACRESCIMOS.get(arquivo) : 0) + 1;
            ACRESCIMOS.put(arquivo, n);
            // E.g. the 100th, 200th, … append compacts only this file.
            if (n % ACRESCIMOS_POR_COMPACTACAO == 0) compactar(c, arquivo, teto);
        }
    }

    /** true se o arquivo existe e nao termina com quebra de linha; se nao der
     *  para conferir, considera que nao termina - linha em branco e' ignorada
     *  na leitura. */
    private static boolean terminaSemQuebra(File f) {
        if (!f.exists() || f.length() == 0) return false;
        try (RandomAccessFile ra = new RandomAccessFile(f, "r")) {
            ra.seek(f.length() - 1L);
            return ra.read() != '\n';
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Tira da fila o que ficou velho e, se ainda passar do teto, os mais
     * antigos. So regrava o arquivo se algo mudou.
     */
    private static void compactar(Context c, String arquivo, int teto) {
        synchronized (TRAVA) {
            List<String> linhas = ler(c, arquivo);
            long corte = System.currentTimeMillis() - IDADE_MAXIMA_MS;
            List<String> ficam = new ArrayList<>();
            for (String l : linhas) {
                try {
                    JSONObject o = new JSONObject(l);
                    // Leituras trazem "em"; eventos, "inicio".
                    long quando = o.optLong(o.has("em") ? "em" : "inicio", 0);
                    if (quando >= corte) ficam.add(l);
                } catch (Exception ignorar) {
                    // Linha torta: descartada
                }
            }
            // Keeps the newest teto items. E.g. 10,050 recent readings with teto 10,000
            // give excesso = 50, so the 50 oldest (first in the file) go.
            int excesso = Math.max(0, ficam.size() - teto);
            if (excesso == 0 && ficam.size() == linhas.size()) return; // nada mudou: nem regrava
            gravar(c, arquivo, ficam.subList(excesso, ficam.size()));
        }
    }

    private static List<String> ler(Context c, String arquivo) {
        List<String> linhas = new ArrayList<>();
        File f = new File(c.getFilesDir(), arquivo);
        if (!f.exists()) return linhas;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) if (!l.trim().isEmpty()) linhas.add(l);
        } catch (Exception e) {
            Log.w("FilaDePosicoes", "não consegui ler " + arquivo, e);
        }
        // A missing file gives an empty list; after a read error, the lines read so far are
        // returned.
        return linhas;
    }

    /** Reescreve o arquivo inteiro: grava num tmp e depois troca pelo original. */
    private static void gravar(Context c, String arquivo, List<String> linhas) {
        File destino = new File(c.getFilesDir(), arquivo);
        File tmp = new File(c.getFilesDir(), arquivo + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp, false),
                StandardCharsets.UTF_8)) {
            for (String l : linhas) { w.write(l); w.write('\n'); }
        } catch (Exception e) {
            Log.w("FilaDePosicoes", "não consegui gravar " + arquivo, e);
            return;
        }
        // If the rename fails, the .tmp file remains and the next gravar overwrites it.
        if (!tmp.renameTo(destino)) {
            // Sem troca o arquivo velho segue intacto
            Log.w("FilaDePosicoes", "não consegui trocar " + arquivo);
        }
    }

    /**
     * Keeps the raw text next to the parsed JSON so tirar can match the exact line later.
     */
    public static final class Linha {
        public final String texto;
        public final JSONObject json;

        Linha(String t, JSONObject j) { texto = t; json = j; }
    }
}
