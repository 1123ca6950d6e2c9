package kr.solvevia.map.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class MapHttpServer implements AutoCloseable {
    /**
     * Inclusive bound on every block coordinate the API accepts: coordinate() allows -30,000,000
     * through 30,000,000, and tile() checks its computed far edge against the same value.
     */
    private static final int WORLD_LIMIT = 30_000_000;
    private final Settings settings;
    private final MapApi api;
    private final String pageHtml;
    private final Consumer<String> warning;
    /**
     * Built with settings.requestsPerMinute() and a 60,000 ms window; handle() keys it by the
     * client's host address, so every connection from one IP shares a single budget whatever its
     * source port.
     */
    private final FixedWindowRateLimiter rateLimiter;
    /**
     * Volatile because start() and close() write it on the caller's thread while the accept thread
     * reads it on every loop pass.
     */
    private volatile boolean running;
    /**
     * Set by start() and reset to null by close(), so a closed server can be started again.
     */
    private ServerSocket serverSocket; private ExecutorService clients; private Thread acceptThread;

    public MapHttpServer(Settings settings, MapApi api, String pageHtml, Consumer<String> warning) {
        this.settings=settings; this.api=api; this.pageHtml=pageHtml; this.warning=warning;
        this.rateLimiter=new FixedWindowRateLimiter(settings.requestsPerMinute(),60_000L);
    }

    /**
     * Returns at once if already running; otherwise binds with a backlog of 64 and spawns the
     * accept thread.
     */
    public void start() throws IOException {
        if (running) return;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(settings.bindAddress()),settings.port()),64);
        // Two core and four maximum daemon workers, idle ones dropped after 30 seconds, with at
        // most 64 queued connections; AbortPolicy makes execute() throw once all are busy and the
        // queue is full.
        clients = new ThreadPoolExecutor(2,4,30L,TimeUnit.SECONDS,new ArrayBlockingQueue<>(64),runnable->{
            Thread thread=new Thread(runnable,"SolveViaMap-HttpClient");
            thread.setDaemon(true); return thread;
        },new ThreadPoolExecutor.AbortPolicy());
        // Must be set before the accept thread starts, because acceptLoop() exits immediately
        // while running is false.
        running=true;
        acceptThread=new Thread(this::acceptLoop,"SolveViaMap-HttpAccept");
        acceptThread.setDaemon(true); acceptThread.start();
    }

    private void acceptLoop() {
        // accept() blocks here; close() clears running and closes the socket, which makes accept()
        // throw and ends the loop.
        while (running && serverSocket!=null && !serverSocket.isClosed()) {
            try {
                // An IOException raised after close() cleared running is expected and logs
                // nothing; other accept failures are logged and the loop continues.
                Socket socket=serverSocket.accept();
                // Caps each blocking read on the client socket at 5 seconds, so a stalled client
                // cannot hold a worker indefinitely.
                socket.setSoTimeout(5_000);
                // A full client queue rejects the task; drop the connection in that case.
                try { clients.execute(()->handle(socket)); } catch (RuntimeException rejected) { socket.close(); }
            } catch (IOException error) { if(running) warning.accept("지도 HTTP 연결 수락 실패: "+error.getMessage()); }
        }
    }

    /**
     * Checks run in a fixed order: parse, rate limit, same-origin, then routing. Malformed
     * requests are answered before the limiter and so use no budget. The 400 and 403 replies pass
     * a null origin to write(), while the 429 and routed replies pass the request's Origin header.
     */
    private void handle(Socket socket) {
        try (Socket client=socket) {
            final HttpRequest request;
            try { request=HttpRequest.read(client.getInputStream(), client.getInetAddress()); }
            catch (HttpRequest.BadRequestException e) {
                HttpResponse.json(400,"{\"error\":\"잘못된 요청입니다.\"}")
                        .header("Cache-Control","no-store")
                        .write(client.getOutputStream(),null);
                return;
            }
            String clientKey=client.getInetAddress().getHostAddress();
            if(!rateLimiter.allow(clientKey)) {
                HttpResponse.json(429,"{\"error\":\"요청이 너무 많습니다. 잠시 후 다시 시도하세요.\"}")
                        .header("Retry-After","60").header("Cache-Control","no-store")
                        .write(client.getOutputStream(),allowedOrigin(request));
                return;
            }
            // Because this check follows the limiter, a request from a rejected origin still
            // counts against that client's budget.
            if(!request.hasValidSameOrigin()) {
                HttpResponse.json(403,"{\"error\":\"허용되지 않은 출처입니다.\"}")
                        .header("Cache-Control","no-store")
                        .write(client.getOutputStream(),null);
                return;
            }
            // Locality comes from the socket's peer address, not from any header, and it governs
            // both authorization and whether coordinates are exposed.
            route(request,isLocal(client)).write(client.getOutputStream(),allowedOrigin(request));
        } catch (IOException ignored) {
        } catch (RuntimeException error) { warning.accept("지도 HTTP 요청 처리 실패: "+error.getClass().getSimpleName()); }
    }

    /**
     * OPTIONS is answered on any path before authorization, "/" serves the page without a token,
     * non-API paths get 404, and only /api/ paths require authorized().
     */
    private HttpResponse route(HttpRequest request,boolean local) {
        if("OPTIONS".equals(request.method())) return HttpResponse.empty(204)
                .header("Access-Control-Allow-Methods","GET, POST, DELETE, OPTIONS")
                .header("Access-Control-Allow-Headers","Authorization, Content-Type, If-None-Match")
                .header("Cache-Control","no-store");
        if("/".equals(request.path())) {
            if(!"GET".equals(request.method())) return methodNotAllowed("GET");
            return HttpResponse.text(200,"text/html; charset=utf-8",pageHtml).header("Cache-Control","no-store");
        }
        if(!request.path().startsWith("/api/")) return HttpResponse.json(404,"{\"error\":\"찾을 수 없습니다.\"}");
        if(!authorized(request,local)) {
            // With public access on, a token could succeed, so the reply is 401 with a Bearer
            // challenge; with it off, remote callers are refused with 403 and no challenge.
            int status=settings.publicAccess()?401:403;
            HttpResponse response=HttpResponse.json(status,"{\"error\":\"지도 API 접근 권한이 없습니다.\"}")
                    .header("Cache-Control","no-store");
            if(status==401) response.header("WWW-Authenticate","Bearer realm=\"SolveViaMap\"");
            return response;
        }
        // The catch also covers NumberFormatException and UUID.fromString failures, since both are
        // IllegalArgumentExceptions, so any bad query parameter becomes a 400.
        try { return switch(request.path()) {
            case "/api/state" -> state(request,local);
            case "/api/viewport" -> viewport(request);
            case "/api/tile" -> tile(request);
            case "/api/cache" -> clearCache(request);
            case "/api/cache/rebuild" -> rebuildCache(request);
            default -> HttpResponse.json(404,"{\"error\":\"API를 찾을 수 없습니다.\"}");
        }; } catch(IllegalArgumentException error) { return HttpResponse.json(400,"{\"error\":\"입력값이 올바르지 않습니다.\"}").header("Cache-Control","no-store"); }
    }

    private HttpResponse state(HttpRequest request,boolean local) {
        if(!"GET".equals(request.method())) return methodNotAllowed("GET");
        // Local clients always receive coordinates; remote ones receive them only when the setting
        // allows it.
        boolean includeCoordinates=local || settings.exposePlayerCoordinates();
        return HttpResponse.json(200,api.stateJson(includeCoordinates)).header("Cache-Control","no-store");
    }

    private HttpResponse viewport(HttpRequest request) {
        if(!"GET".equals(request.method())) return methodNotAllowed("GET");
        UUID worldId=uuid(request.query(),"world");
        int minX=coordinate(request.query(),"minX"),maxX=coordinate(request.query(),"maxX");
        int minZ=coordinate(request.query(),"minZ"),maxZ=coordinate(request.query(),"maxZ");
        int step=integer(request.query(),"step",1,8192);
        // Equal bounds are accepted as a single row or column; only inverted ranges are rejected.
        if(minX>maxX||minZ>maxZ) throw new IllegalArgumentException("inverted bounds");
        return payload(request,api.viewport(worldId,minX,maxX,minZ,maxZ,step));
    }

    private HttpResponse tile(HttpRequest request) {
        if(!"GET".equals(request.method())) return methodNotAllowed("GET");
        UUID worldId=uuid(request.query(),"world");
        int x=coordinate(request.query(),"x"), z=coordinate(request.query(),"z");
        int size=integer(request.query(),"size",64,8192), step=integer(request.query(),"step",1,8192);
        // Computed in long so that x plus size cannot overflow int. For example, x=29,999,990 and
        // size=64 give maxX=30,000,053, which exceeds the limit and yields a 400. The lower edge
        // needs no check because coordinate() already bounds x and z.
        long maxX=(long)x+size-1L, maxZ=(long)z+size-1L;
        if(maxX>WORLD_LIMIT||maxZ>WORLD_LIMIT) throw new IllegalArgumentException("tile outside world");
        return payload(request,api.viewport(worldId,x,(int)maxX,z,(int)maxZ,step));
    }

    private HttpResponse clearCache(HttpRequest request) {
        if(!"DELETE".equals(request.method())) return methodNotAllowed("DELETE");
        // Returns 202 once api.clear() returns; the body only acknowledges the call.
        api.clear(uuid(request.query(),"world"));
        return HttpResponse.json(202,"{\"accepted\":true}").header("Cache-Control","no-store");
    }

    private HttpResponse rebuildCache(HttpRequest request) {
        if(!"POST".equals(request.method())) return methodNotAllowed("POST");
        api.rebuild(uuid(request.query(),"world"));
        return HttpResponse.json(202,"{\"accepted\":true}").header("Cache-Control","no-store");
    }

    private HttpResponse payload(HttpRequest request,ApiPayload payload) {
        // A null payload from the API is reported as a 404 for the world's cache.
        if(payload==null) return HttpResponse.json(404,"{\"error\":\"월드 캐시를 찾을 수 없습니다.\"}").header("Cache-Control","no-store");
        // The header must equal the ETag string exactly, so a list of tags or a weak "W/" form
        // receives a full 200 response instead of a 304.
        if(payload.etag().equals(request.header("if-none-match")))
            return HttpResponse.empty(304).header("ETag",payload.etag())
                    .header("Cache-Control","private, max-age=0, must-revalidate");
        return HttpResponse.json(200,payload.json()).header("ETag",payload.etag())
                .header("Cache-Control","private, max-age=0, must-revalidate");
    }

    // Local connections always pass; remote ones need public access and a matching bearer token.
    private boolean authorized(HttpRequest request,boolean local) {
        if(local) return true;
        if(!settings.publicAccess()) return false;
        String authorization=request.header("authorization");
        // The prefix match is case-sensitive, and substring(7) removes exactly the seven
        // characters of "Bearer ".
        if(authorization==null || !authorization.startsWith("Bearer ")) return false;
        byte[] expected=settings.accessToken().getBytes(StandardCharsets.UTF_8);
        byte[] provided=authorization.substring(7).getBytes(StandardCharsets.UTF_8);
        // An empty configured token rejects every remote request. MessageDigest.isEqual compares
        // the full byte arrays without returning at the first differing byte.
        return expected.length>0 && MessageDigest.isEqual(expected,provided);
    }

    private static boolean isLocal(Socket socket) {
        InetAddress address=socket.getInetAddress();
        // Both a loopback address and the wildcard address count as local.
        return address.isLoopbackAddress()||address.isAnyLocalAddress();
    }

    private static String allowedOrigin(HttpRequest request) {
        String origin=request.header("origin");
        // A blank Origin is treated like a missing one, so write() receives null.
        return origin==null||origin.isBlank()?null:origin;
    }

    private static HttpResponse methodNotAllowed(String allowed) {
        return HttpResponse.json(405,"{\"error\":\"허용되지 않은 요청 방식입니다.\"}")
                .header("Allow",allowed).header("Cache-Control","no-store");
    }

    private static UUID uuid(Map<String,String> query,String key) {
        String value=query.get(key);
        // The canonical hyphenated UUID text is 36 characters, so other lengths are rejected
        // before UUID.fromString parses the value.
        if(value==null||value.length()!=36) throw new IllegalArgumentException("missing uuid");
        return UUID.fromString(value);
    }
    private static int coordinate(Map<String,String> query,String key) {
        return integer(query,key,-WORLD_LIMIT,WORLD_LIMIT);
    }
    private static int integer(Map<String,String> query,String key,int minimum,int maximum) {
        String value=query.get(key);
        // The pattern allows up to ten digits, so a value like "9999999999" matches it, but
        // parseInt then throws NumberFormatException, which route() turns into a 400.
        if(value==null||!value.matches("-?[0-9]{1,10}")) throw new IllegalArgumentException("missing integer");
        int parsed=Integer.parseInt(value);
        if(parsed<minimum||parsed>maximum) throw new IllegalArgumentException("integer out of range");
        return parsed;
    }

    /**
     * Clearing running first keeps the accept loop from logging the exception caused by closing
     * the socket. shutdownNow() interrupts the workers, the join waits at most two seconds, and an
     * interrupt during that wait is restored on the caller's thread.
     */
    @Override public void close() {
        running=false;
        if(serverSocket!=null) { try { serverSocket.close(); } catch(IOException ignored) { } serverSocket=null; }
        if(clients!=null) { clients.shutdownNow(); clients=null; }
        if(acceptThread!=null) { try { acceptThread.join(2_000L); } catch(InterruptedException interrupted) { Thread.currentThread().interrupt(); } acceptThread=null; }
    }

    /**
     * bindAddress is resolved with InetAddress.getByName in start(), and requestsPerMinute is read
     * only once, by the constructor.
     */
    public record Settings(String bindAddress,int port,boolean publicAccess,String accessToken,boolean exposePlayerCoordinates,int requestsPerMinute) { }
}
