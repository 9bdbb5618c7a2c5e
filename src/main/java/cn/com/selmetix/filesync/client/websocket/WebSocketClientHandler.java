/*
 * Drives the client end of a WebSocket connection inside a Netty pipeline. setHandshaker must be
 * called before the first message is read, and handlerAdded must have run before handshakeFuture()
 * is used. The handshake promise is completed exactly once: success on the first accepted HTTP
 * response, or failure on a rejected handshake, an exception or an early disconnect. After the
 * handshake, each inbound message is handled as a frame by its type, and writer-idle events turn
 * into pings.
 */
package cn.com.selmetix.filesync.client.websocket;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.log4j.Logger;

/**
 * Client side WebSocket handler: finishes the handshake on the first HTTP response, then logs
 * text frames, answers pings, and closes the channel on a close frame. When the "ping"
 * IdleStateHandler reports the writer idle, a ping frame keeps the connection alive.
 */
public class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {
	private Logger logger = Logger.getLogger(WebSocketClientHandler.class);

	private WebSocketClientHandshaker handshaker;
	/**
	 * Created in handlerAdded, so handshakeFuture() returns null until this handler has joined a
	 * pipeline.
	 */
	private ChannelPromise handshakeFuture;

	public void setHandshaker(WebSocketClientHandshaker handshaker) {
		this.handshaker = handshaker;
	}

	/**
	 * Completes when the handshake succeeds, fails when it fails or the channel errors first.
	 */
	public ChannelFuture handshakeFuture() {
		return handshakeFuture;
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		handshakeFuture = ctx.newPromise();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.info("WebSocket连接已断开！");
		// Netty's setFailure throws on a promise that is already done, so the promise is only
		// failed while it is still pending.
		if (!handshakeFuture.isDone()) {
			handshakeFuture.setFailure(new IllegalStateException("channel closed before handshake"));
		}
		super.channelInactive(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		Channel ch = ctx.channel();
		// Until the handshake completes, every message must be the server's HTTP upgrade response;
		// a null handshaker or any other message type throws here.
		if (!handshaker.isHandshakeComplete()) {
			try {
				handshaker.finishHandshake(ch, (FullHttpResponse) msg);
				logger.info("WebSocket握手成功！");
				handshakeFuture.setSuccess();
			} catch (Exception e) {
				logger.error("WebSocket握手失败！", e);
				handshakeFuture.setFailure(e);
			}
			// The upgrade response is consumed here and is never treated as a frame.
			return;
		}

		if (msg instanceof FullHttpResponse) {
			FullHttpResponse response = (FullHttpResponse) msg;
			// Throwing sends control to exceptionCaught, which closes the channel.
			throw new IllegalStateException("Unexpected FullHttpResponse (status=" + response.status() + ")");
		}

		WebSocketFrame frame = (WebSocketFrame) msg;
		if (frame instanceof TextWebSocketFrame) {
			logger.info("WebSocket收到消息：" + ((TextWebSocketFrame) frame).text());
		} else if (frame instanceof PingWebSocketFrame) {
			// SimpleChannelInboundHandler releases the frame once channelRead0 returns, so the
			// payload shared with the pong needs the extra reference to outlive the asynchronous
			// write.
			ch.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
		} else if (frame instanceof PongWebSocketFrame) {
			logger.debug("WebSocket收到pong");
		} else if (frame instanceof CloseWebSocketFrame) {
			logger.info("WebSocket收到关闭消息");
			ch.close();
		}
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			// Idle events can arrive before the handshaker is set or before the upgrade finishes;
			// a ping is only valid on a completed WebSocket.
			if (((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE && handshaker != null
					&& handshaker.isHandshakeComplete()) {
				ctx.writeAndFlush(new PingWebSocketFrame());
			}
			// Idle events are consumed here and are not passed down the pipeline.
			return;
		}
		super.userEventTriggered(ctx, evt);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		logger.error("WebSocket异常：", cause);
		if (!handshakeFuture.isDone()) {
			handshakeFuture.setFailure(cause);
		}
		// Closing fires channelInactive, which finds the promise already done.
		ctx.close();
	}
}
