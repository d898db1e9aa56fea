/*
 * Stand-in for the sign-in and agenda servers, which can't be had here: one process on
 * localhost:8080 that serves both APIs the app calls, from its own in-memory data. The data comes
 * from what the app sends, plus an optional seed file named at start. E-mails are not sent: their
 * links are printed.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    public static class Usuario {
        public String id, usuario, senha, nome, email, emailSecundario, cpfCnpj = "", profissao = "",
                telefone = "", celular = "", sexo = "", foto, facebookId, googleId, validade;
        public boolean emailConfirmado, senhaProvisoria, notificacoes;
    }

    public static class Ambiente {
        public String id, descricao;
        public Usuario dono;
        public List<Evento> agendas = new ArrayList<>();
        public List<Evento> pastas = new ArrayList<>();
    }

    /** An agenda event; pasta is set only on folder events. */
    public static class Evento {
        public String id, pasta, descricao, observacao, dataHoraAgenda, dataHoraEncerramento, dataCriacao,
                dataAlteracao, dataExclusao;
    }

    private static class Token {
        Usuario usuario;
        Ambiente ambiente;
        long criado = System.currentTimeMillis();
    }

    public final Map<String, Usuario> usuarios = new LinkedHashMap<>();
    public final Map<String, Ambiente> ambientes = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<String, Usuario> sessoes = new LinkedHashMap<>();
    private final Map<String, Usuario> confirmacoes = new LinkedHashMap<>();
    /** Links that the sign-up and resend e-mails would carry, oldest first. */
    public final List<String> emailsEnviados = new ArrayList<>();
    /** How long a token lasts before the agenda API answers 499. */
    public long tokenSeconds = Long.getLong("standin.tokenSeconds", 24 * 3600);
    private final HttpServer server;
    private final int port;

    public static void main(String[] args) throws IOException {
        String seed = args.length > 0 ? new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8) : null;
        new StandInServer(8080, seed);
        System.out.println("Stand-in server on http://localhost:8080/");
    }

    /**
     * Starts serving at once. The seed is JSON: {"usuarios": [{usuario, senha, nome, email,
     * emailConfirmado, senhaProvisoria, facebookId, googleId, foto (an image file), validade
     * (yyyy-MM-dd), ambientes: [{descricao, pastas: [folder events]}]}]}.
     */
    public StandInServer(int port, String seed) throws IOException {
        this.port = port;
        if (seed != null) {
            for (JsonElement element : JsonParser.parseString(seed).getAsJsonObject().getAsJsonArray("usuarios")) {
                JsonObject json = element.getAsJsonObject();
                Usuario usuario = new Gson().fromJson(json, Usuario.class);
                novoUsuario(usuario);
                JsonArray lista = json.getAsJsonArray("ambientes");
                if (lista == null) {
                    novoAmbiente(usuario, usuario.nome);
                } else {
                    for (JsonElement a : lista) {
                        Ambiente ambiente = novoAmbiente(usuario, a.getAsJsonObject().get("descricao").getAsString());
                        JsonArray pastas = a.getAsJsonObject().getAsJsonArray("pastas");
                        for (int i = 0; pastas != null && i < pastas.size(); i++) {
                            Evento evento = new Gson().fromJson(pastas.get(i), Evento.class);
                            evento.id = novoId();
                            evento.dataCriacao = agora();
                            ambiente.pastas.add(evento);
                        }
                    }
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::atende);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void atende(HttpExchange exchange) throws IOException {
        String metodo = exchange.getRequestMethod();
        String caminho = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String corpo = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject json = corpo.isEmpty() ? new JsonObject() : JsonParser.parseString(corpo).getAsJsonObject();
        Resposta resposta;
        try {
            resposta = rota(exchange, metodo, caminho, query, json);
        } catch (RuntimeException e) {
            e.printStackTrace();
            resposta = new Resposta(500, "{}");
        }
        byte[] bytes = resposta.corpo;
        exchange.getResponseHeaders().set("Content-Type", resposta.tipo);
        exchange.sendResponseHeaders(resposta.codigo, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Resposta {
        int codigo;
        byte[] corpo;
        String tipo = "application/json";

        Resposta(int codigo, Object corpo) {
            this.codigo = codigo;
            this.corpo = corpo.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    private Resposta rota(HttpExchange exchange, String metodo, String caminho, String query, JsonObject json) throws IOException {
        Matcher m;
        // Sign-in API
        if (metodo.equals("POST") && caminho.equals("/v1/token")) {
            Usuario u = porLogin(texto(json, "usuario"));
            if (u == null || !u.senha.equals(texto(json, "senha"))) {
                return new Resposta(401, "{}");
            }
            return entrada(exchange, u);
        }
        if (metodo.equals("POST") && (m = casa("/v1/token/(facebook|google)", caminho)) != null) {
            String userId = texto(json, "userID");
            for (Usuario u : usuarios.values()) {
                if (userId != null && userId.equals(m.group(1).equals("facebook") ? u.facebookId : u.googleId)) {
                    return entrada(exchange, u);
                }
            }
            return new Resposta(401, "{}");
        }
        if (metodo.equals("POST") && caminho.equals("/v1/usuarios/")) {
            return cadastro(json);
        }
        if (metodo.equals("GET") && (m = casa("/authz/confirmar/(.+)", caminho)) != null) {
            Usuario u = confirmacoes.remove(m.group(1));
            if (u == null) {
                return new Resposta(404, "{}");
            }
            u.emailConfirmado = true;
            return new Resposta(200, "{\"result\": \"success\"}");
        }
        if (metodo.equals("GET") && caminho.equals("/authz/emailcadastro/")) {
            String email = query == null ? "" : URLDecoder.decode(query.replaceFirst("^username=", ""), StandardCharsets.UTF_8);
            Usuario u = porLogin(email);
            if (u == null || u.emailConfirmado) {
                return resultado("error", "E-mail não encontrado ou já confirmado");
            }
            enviaConfirmacao(u);
            return resultado("success", "E-mail de confirmação reenviado para " + u.email);
        }
        if (metodo.equals("POST") && caminho.equals("/authz/definirsenha/")) {
            Usuario u = sessoes.get(cookie(exchange, "sessionid"));
            if (u == null) {
                return new Resposta(403, "{}");
            }
            String senha = texto(json, "password");
            if (senha == null || senha.length() < 6) {
                return resultado("error", "A senha deve ter ao menos 6 caracteres");
            }
            u.senha = senha;
            u.senhaProvisoria = false;
            exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + novoToken(u, unicoAmbiente(u)) + "; Path=/");
            return resultado("success", "Senha definida");
        }

        Token token = tokens.get(exchange.getRequestHeaders().getFirst("Authorization") == null ? ""
                : exchange.getRequestHeaders().getFirst("Authorization").replaceFirst("^JWT ", ""));
        if (token == null) {
            return new Resposta(403, "{}");
        }
        if (metodo.equals("GET") && caminho.equals("/v1/ambientes-de-acesso")) {
            return new Resposta(200, listaAmbientes(token.usuario));
        }
        if (metodo.equals("PUT") && (m = casa("/v1/ambientes-atualiza-token/(.+)", caminho)) != null) {
            Ambiente ambiente = ambientes.get(m.group(1));
            if (ambiente == null || ambiente.dono != token.usuario) {
                return new Resposta(403, "{}");
            }
            JsonObject resposta = new JsonObject();
            resposta.addProperty("token", novoToken(token.usuario, ambiente));
            return new Resposta(200, resposta);
        }
        if ((m = casa("/v1/usuarios/([^/]+)(/foto)?", caminho)) != null && m.group(1).equals(token.usuario.id)) {
            Usuario u = token.usuario;
            if (metodo.equals("GET") && m.group(2) != null) {
                if (u.foto == null) {
                    return new Resposta(404, "{}");
                }
                Resposta foto = new Resposta(200, "");
                foto.corpo = Files.readAllBytes(Paths.get(u.foto));
                foto.tipo = "image/png";
                return foto;
            }
            if (metodo.equals("PUT") && m.group(2) == null) {
                if (!u.senha.equals(texto(json, "senhaAtual"))) {
                    return new Resposta(422, erros("Senha atual incorreta"));
                }
                u.usuario = texto(json, "usuario");
                u.email = texto(json, "email");
                u.emailSecundario = texto(json, "emailSecundario");
                if (texto(json, "senha") != null) {
                    u.senha = texto(json, "senha");
                }
                return new Resposta(200, usuarioJson(u));
            }
        }

        // Agenda API: the events of the token's access environment
        if (token.ambiente == null) {
            return new Resposta(403, "{}");
        }
        if (System.currentTimeMillis() - token.criado > tokenSeconds * 1000) {
            return new Resposta(499, "{}");
        }
        if (token.usuario.validade != null && token.usuario.validade.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0) {
            return new Resposta(402, "{}");
        }
        if (caminho.equals("/v1/eventos-pastas") && metodo.equals("GET")) {
            JsonArray lista = new JsonArray();
            for (Evento e : token.ambiente.pastas) {
                JsonObject item = eventoJson(e);
                JsonObject evento = new JsonObject();
                evento.addProperty("descricao", e.descricao);
                item.remove("descricao");
                item.remove("dataExclusao");
                item.add("evento", evento);
                item.addProperty("pasta", e.pasta);
                lista.add(item);
            }
            return new Resposta(200, lista);
        }
        if (caminho.equals("/v1/agendas")) {
            if (metodo.equals("GET")) {
                JsonArray lista = new JsonArray();
                for (Evento e : token.ambiente.agendas) {
                    lista.add(eventoJson(e));
                }
                return new Resposta(200, lista);
            }
            if (metodo.equals("POST")) {
                Evento e = new Evento();
                e.id = novoId();
                e.dataCriacao = agora();
                preenche(e, json);
                token.ambiente.agendas.add(e);
                return new Resposta(201, eventoJson(e));
            }
        }
        if ((m = casa("/v1/agendas/(.+)", caminho)) != null) {
            for (Evento e : token.ambiente.agendas) {
                if (e.id.equals(m.group(1)) && e.dataExclusao == null) {
                    if (metodo.equals("PUT")) {
                        preenche(e, json);
                        e.dataAlteracao = agora();
                        return new Resposta(200, eventoJson(e));
                    }
                    if (metodo.equals("DELETE")) {
                        e.dataExclusao = agora();
                        return new Resposta(204, "");
                    }
                }
            }
        }
        return new Resposta(404, "{}");
    }

    /** The sign-in answer; its token serves the agenda API when the user has one environment. */
    private Resposta entrada(HttpExchange exchange, Usuario u) {
        String sessao = UUID.randomUUID().toString();
        sessoes.put(sessao, u);
        exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + sessao + "; Path=/");
        JsonObject resposta = new JsonObject();
        resposta.addProperty("token", novoToken(u, unicoAmbiente(u)));
        resposta.add("usuario", usuarioJson(u));
        resposta.add("ambientes", listaAmbientes(u));
        return new Resposta(200, resposta);
    }

    private Resposta cadastro(JsonObject json) {
        List<String> erros = new ArrayList<>();
        if (porLogin(texto(json, "usuario")) != null) {
            erros.add("Usuário já cadastrado");
        }
        if (porLogin(texto(json, "email")) != null) {
            erros.add("E-mail já cadastrado");
        }
        if (!erros.isEmpty()) {
            return new Resposta(422, erros(erros.toArray(new String[0])));
        }
        Usuario u = new Usuario();
        u.usuario = texto(json, "usuario");
        u.senha = texto(json, "senha");
        u.nome = texto(json, "nome");
        u.email = texto(json, "email");
        u.cpfCnpj = texto(json, "cpfCnpj");
        u.profissao = texto(json, "profissao");
        u.telefone = texto(json, "telefone");
        u.celular = texto(json, "celular");
        u.notificacoes = json.has("notificacoes") && json.get("notificacoes").getAsBoolean();
        u.facebookId = texto(json, "facebookId");
        u.googleId = texto(json, "googleId");
        novoUsuario(u);
        novoAmbiente(u, u.nome);
        enviaConfirmacao(u);
        return new Resposta(201, usuarioJson(u));
    }

    private void novoUsuario(Usuario u) {
        u.id = novoId();
        usuarios.put(u.id, u);
    }

    private Ambiente novoAmbiente(Usuario dono, String descricao) {
        Ambiente ambiente = new Ambiente();
        ambiente.id = novoId();
        ambiente.descricao = descricao;
        ambiente.dono = dono;
        ambientes.put(ambiente.id, ambiente);
        return ambiente;
    }

    private Ambiente unicoAmbiente(Usuario u) {
        List<Ambiente> lista = ambientesDe(u);
        return lista.size() == 1 ? lista.get(0) : null;
    }

    private List<Ambiente> ambientesDe(Usuario u) {
        List<Ambiente> lista = new ArrayList<>();
        for (Ambiente ambiente : ambientes.values()) {
            if (ambiente.dono == u) {
                lista.add(ambiente);
            }
        }
        return lista;
    }

    private String novoToken(Usuario u, Ambiente ambiente) {
        Token token = new Token();
        token.usuario = u;
        token.ambiente = ambiente;
        String valor = UUID.randomUUID().toString();
        tokens.put(valor, token);
        return valor;
    }

    /** Makes every token given so far expire, as the token lifetime would. */
    public synchronized void expiraTokens() {
        for (Token token : tokens.values()) {
            token.criado = 0;
        }
    }

    private void enviaConfirmacao(Usuario u) {
        String codigo = UUID.randomUUID().toString();
        confirmacoes.put(codigo, u);
        String link = "http://localhost:" + port + "/authz/confirmar/" + codigo;
        emailsEnviados.add(link);
        System.out.println("E-mail to " + u.email + ": confirm at " + link);
    }

    public Usuario porLogin(String login) {
        for (Usuario u : usuarios.values()) {
            if (login != null && (login.equals(u.usuario) || login.equals(u.email))) {
                return u;
            }
        }
        return null;
    }

    private JsonArray listaAmbientes(Usuario u) {
        JsonArray lista = new JsonArray();
        for (Ambiente ambiente : ambientesDe(u)) {
            JsonObject item = new JsonObject();
            item.addProperty("_id", ambiente.id);
            item.addProperty("descricao", ambiente.descricao);
            JsonObject dono = new JsonObject();
            dono.addProperty("nome", ambiente.dono.nome);
            item.add("usuario", dono);
            lista.add(item);
        }
        return lista;
    }

    private JsonObject usuarioJson(Usuario u) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", u.id);
        json.addProperty("usuario", u.usuario);
        json.addProperty("nome", u.nome);
        json.addProperty("email", u.email);
        json.addProperty("emailSecundario", u.emailSecundario);
        json.addProperty("cpfCnpj", u.cpfCnpj);
        json.addProperty("profissao", u.profissao);
        json.addProperty("telefone", u.telefone);
        json.addProperty("celular", u.celular);
        json.addProperty("sexo", u.sexo);
        json.addProperty("foto", u.foto == null ? null : "v1/usuarios/" + u.id + "/foto");
        json.addProperty("emailConfirmado", u.emailConfirmado);
        json.addProperty("senhaRedefinida", u.senhaProvisoria);
        return json;
    }

    private static JsonObject eventoJson(Evento e) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", e.id);
        json.addProperty("descricao", e.descricao);
        json.addProperty("observacao", e.observacao);
        json.addProperty("dataHoraAgenda", e.dataHoraAgenda);
        json.addProperty("dataHoraEncerramento", e.dataHoraEncerramento);
        json.addProperty("dataCriacao", e.dataCriacao);
        json.addProperty("dataAlteracao", e.dataAlteracao);
        json.addProperty("dataExclusao", e.dataExclusao);
        return json;
    }

    private static void preenche(Evento e, JsonObject json) {
        e.descricao = texto(json, "descricao");
        e.observacao = texto(json, "observacao");
        e.dataHoraAgenda = texto(json, "dataHoraAgenda");
        e.dataHoraEncerramento = texto(json, "dataHoraEncerramento");
    }

    private static Resposta resultado(String result, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        json.addProperty("message", message);
        return new Resposta(200, json);
    }

    private static JsonObject erros(String... mensagens) {
        JsonObject json = new JsonObject();
        json.add("error", new Gson().toJsonTree(mensagens));
        return json;
    }

    private static String cookie(HttpExchange exchange, String nome) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("(?:^|;\\s*)" + nome + "=([^;]*)").matcher(cookies == null ? "" : cookies);
        return m.find() ? m.group(1) : null;
    }

    private static String texto(JsonObject json, String nome) {
        return json.has(nome) && !json.get(nome).isJsonNull() ? json.get(nome).getAsString() : null;
    }

    private static Matcher casa(String regex, String caminho) {
        Matcher m = Pattern.compile(regex).matcher(caminho);
        return m.matches() ? m : null;
    }

    private static String novoId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }
}
