/*
 * Callback for the outcome of a write, with a default that prints either success or the failure's
 * message.
 */
package http2client.myfish;

import io.netty.channel.ChannelFuture;

public interface IOnOperationComplete {
    public static final IOnOperationComplete DEFAULT = (ChannelFuture channelFuture) -> {
        if (channelFuture.isSuccess())
            System.out.println("Http2Client - post() - Send to server successfully !");
        else
            System.out.println("Http2Client - post() - FAIL ! " + channelFuture.cause().getMessage());
    };
    void onOperationComplete(ChannelFuture channelFuture);
}
