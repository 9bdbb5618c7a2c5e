/*
 * Stands in for the file-sync web server's WebSocket end point, for local runs and tests. It is not
 * that server: it accepts the handshake at /websocket and records the text frames it gets.
 */
package stubs.webserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

/**
 * WebSocket at {@code ws://<host>:<port>/websocket} (Netty, on its own port). Each text frame
 * becomes one JSON line {@code {"time":..,"remote":..,"text":..}} in reports/websocket.log of the
 * data folder. Pings are answered and a close frame closes the connection.
 */
public class WebSocketStandIn {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File logFile;
	private EventLoopGroup group;
	private Channel channel;

	public WebSocketStandIn(File dataDir) {
		this.logFile = new File(dataDir, "reports/websocket.log");
	}

	/** Starts listening; port 0 picks a free one. Returns the port. */
	public synchronized int start(int port) throws InterruptedException {
		group = new NioEventLoopGroup(1);
		ServerBootstrap boot = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
								new WebSocketServerProtocolHandler("/websocket"),
								new SimpleChannelInboundHandler<TextWebSocketFrame>() {
									@Override
									protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame)
											throws IOException {
										record(String.valueOf(ctx.channel().remoteAddress()), frame.text());
									}
								});
					}
				});
		channel = boot.bind(port).sync().channel();
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}

	public synchronized void stop() {
		if (channel != null) {
			channel.close().syncUninterruptibly();
			group.shutdownGracefully();
			channel = null;
		}
	}

	private synchronized void record(String remote, String text) throws IOException {
		Map<String, Object> line = new LinkedHashMap<String, Object>();
		line.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		line.put("remote", remote);
		line.put("text", text);
		logFile.getParentFile().mkdirs();
		Files.write(logFile.toPath(), (JSON.toJSONString(line) + "\n").getBytes(UTF8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}
}
