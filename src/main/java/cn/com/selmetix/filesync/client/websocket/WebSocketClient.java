/*
 * Keeps one WebSocket connection to the server's /websocket endpoint and reconnects it while the
 * static reTry flag is true. start builds a Netty pipeline with optional TLS, idle detection, an
 * HTTP codec and aggregator, and then WebSocketClientHandler. It connects, gives the handshaker to
 * the handler and blocks until the handshake completes. Once connected it stores the channel and
 * registers a close listener that shuts down that attempt's group and calls start again. A failed
 * attempt waits five seconds and loops, so start returns only after a successful handshake or once
 * reTry turns false.
 */
package cn.com.selmetix.filesync.client.websocket;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.log4j.Logger;

public class WebSocketClient {
	
	private Logger logger = Logger.getLogger(WebSocketClient.class);
	/**
	 * Latest connected channel; each successful reconnect replaces it, and other threads such as
	 * the test thread read it.
	 */
	public Channel channel = null;
	
	private WebSocketClient(){}
	
	private static WebSocketClient instanceClient;
	
	/**
	 * Creates the single client lazily; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized WebSocketClient getInstance(){
		if(instanceClient == null){
			instanceClient = new WebSocketClient();
		}
		return instanceClient;
	}
  
	/**
	 * Loop condition for start, including the restart from the close listener; setting it false
	 * stops further connection attempts.
	 */
	public static Boolean reTry = true;
	EventLoopGroup group = new NioEventLoopGroup();
	
 public void start(final String ip, final int port) throws Exception {
	 logger.info("In start() retry : " + reTry);
	 while(reTry){
	 // A new one-thread group for each attempt. This local is the group that the close listener
	 // and the catch block shut down.
	 EventLoopGroup group = new NioEventLoopGroup(1);// 线程池大小设置
	
	 Bootstrap boot = new Bootstrap();

	try {
	    boot.option(ChannelOption.SO_KEEPALIVE, true) 
	        .option(ChannelOption.TCP_NODELAY, true)
			.option(ChannelOption.SO_BACKLOG, 10*1024*1024)
	        .group(group)
	        .handler(new LoggingHandler(LogLevel.INFO))
	        .channel(NioSocketChannel.class)
	        .handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel socketChannel)
					throws Exception {
				ChannelPipeline p = socketChannel.pipeline();
				
				// Only port 443 turns on TLS; any other port uses plain ws.
				if(port == 443){
					// 使用系统默认的证书校验
			        SSLContext sslContext = SSLContext.getInstance("SSL");
			        // Null key and trust managers make the context fall back to the JVM defaults.
			        // The HTTPS endpoint algorithm then checks that the certificate matches ip.
			        sslContext.init(null, null, new SecureRandom());
			        SSLEngine sslEngine = sslContext.createSSLEngine(ip, port);
			        SSLParameters sslParameters = sslEngine.getSSLParameters();
			        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			        sslEngine.setSSLParameters(sslParameters);
			        sslEngine.setUseClientMode(true);
			        p.addLast("ssl", new SslHandler(sslEngine,false));
				}
				
				// Idle events fire after 30 s without reads, 15 s without writes, or 60 s without
				// either.
				p.addLast("ping", new IdleStateHandler(30, 15, 60,TimeUnit.SECONDS));
				// Joins HTTP pieces into full messages of up to 10 × 1024 × 1024 bytes, so the
				// handshake response arrives as one object.
				p.addLast(new HttpClientCodec(),new HttpObjectAggregator(10*1024*1024));
				// 设置为客户端handler
				p.addLast("hookedHandler",new WebSocketClientHandler());
			}   
	        });
      
		String url = "://" + ip + "/websocket";
		if(port == 443){
			url = "wss" + url;
		}else{
			url = "ws" + url;
		}
		URI websocketURI = new URI(url);
		HttpHeaders httpHeaders = new DefaultHttpHeaders();
		//进行握手
		WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(websocketURI,
				WebSocketVersion.V13, (String) null, true, httpHeaders);
		
		logger.info("Before connect !");
		// sync blocks until the TCP connect completes and throws on failure, which sends control
		// to the catch and the retry.
		channel= boot.connect(ip,port).sync().channel();
		logger.info("After connect !");
		// Looked up by the name given in initChannel, so the two names must stay equal. The
		// handshaker is set before handshake() sends the upgrade request.
		WebSocketClientHandler handler = (WebSocketClientHandler) channel.pipeline().get("hookedHandler");
		handler.setHandshaker(handshaker);
		handshaker.handshake(channel);
		//阻塞等待是否握手成功
		logger.info("Before handshake !");
		// Blocks until the handler completes its handshake future; a failure throws into the
		// catch.
		handler.handshakeFuture().sync();
		logger.info("After handshake !");
	    
		logger.info("connected to " +ip+":"+port);
	    
	    // 连接关闭后释放线程池并重新连接
	    channel.closeFuture().addListener(new ChannelFutureListener() {
	    	
            @Override  
            public void operationComplete(ChannelFuture future) throws Exception {  
                // closeFuture completes normally on a close, so after each disconnect this shuts
                // down the attempt's group and calls start. start reconnects, or returns at once
                // if reTry is false.
                if (future.isSuccess()) {  
                	group.shutdownGracefully();
					start(ip, port);
                	
                } else {  
                    System.out.println("Started Tcp Client Failed: ");  
                }  
  
                if (future.cause() != null) {  
                    future.cause().printStackTrace();
                }  
            }  
        });  
	    // Returns after one successful connection; later reconnects come only from the close
	    // listener.
	    return;
 }
	catch (Exception e) {
		logger.error("WebSocket连接失败！", e);
		// The failure is followed by a 5-second wait and another attempt in the loop.
		Thread.sleep(5000);
		group.shutdownGracefully();
	}
	 }
	
 }
}
