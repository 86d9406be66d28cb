// Substituto do servidor do ERP (o de verdade nao esta aqui): recebe os POSTs do PosicaoService,
// recusa com 401 um "segredo" errado, guarda em memoria e imprime as leituras e os eventos.
// Uso: java stubs/ServidorErp.java PORTA SEGREDO   (escuta em 127.0.0.1; o caminho nao importa)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorErp {
    static final List<String> LEITURAS = new ArrayList<>();
    static final List<String> EVENTOS = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String segredo = args[1];
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        s.createContext("/", troca -> {
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher enviado = Pattern.compile("\"segredo\":\"([^\"]*)\"").matcher(corpo);
            int status = enviado.find() && enviado.group(1).equals(segredo) ? 200 : 401;
            if (status != 200) System.out.println("recusado: segredo errado");
            else synchronized (LEITURAS) {
                guardar(corpo, "leituras", LEITURAS);
                guardar(corpo, "eventos", EVENTOS);
                System.out.println("recebidas " + LEITURAS.size() + " leituras e " + EVENTOS.size() + " eventos ao todo");
            }
            byte[] r = (status == 200 ? "ok" : "segredo errado").getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(status, r.length);
            try (OutputStream o = troca.getResponseBody()) { o.write(r); }
        });
        s.start();
        System.out.println("servidor do ERP (substituto) em http://127.0.0.1:" + args[0] + "/");
    }

    /** Cada objeto da lista "campo" do JSON (os itens sao objetos planos, sem chaves dentro). */
    static void guardar(String corpo, String campo, List<String> onde) {
        Matcher lista = Pattern.compile("\"" + campo + "\":\\[(.*?)\\]").matcher(corpo);
        if (!lista.find()) return;
        Matcher item = Pattern.compile("\\{[^{}]*\\}").matcher(lista.group(1));
        while (item.find()) {
            onde.add(item.group());
            System.out.println(campo.substring(0, campo.length() - 1) + ": " + item.group());
        }
    }
}
