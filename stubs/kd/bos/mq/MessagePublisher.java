// Stand-in for the Kingdee Cosmic platform's message-queue publisher: sends messages to one queue.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
