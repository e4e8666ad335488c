package standin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the TV operator's web services, one HTTP server on 0.0.0.0:8091 with a path each
 * (the app reaches it at 127.0.0.1, the boxes at 10.77.0.1).
 */
public class Operator {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("0.0.0.0", 8091), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		RoseButtonService.register(server);
		Rms.register(server);
		CloudMessageService.register(server);
		PlayToPage.register(server);
		Interactive.register(server);
		Logos.register(server);
		WhatsOnTv.register(server);
		server.start();
		System.out.println("operator stand-in on 8091");
	}
}
