// Stand-in for the Kingdee Cosmic platform's message-queue factory: publishers that keep every published message per queue.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private static final Map<String, List<Object>> PUBLISHED = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    /**
     * The region is ignored and nothing leaves the process: each message stays under its queue
     * name until clearPublished, and close does nothing.
     */
    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                PUBLISHED.computeIfAbsent(queue, key -> Collections.synchronizedList(new ArrayList<>())).add(message);
            }

            @Override
            public void close() {
                // 消息已记录，无连接需要释放
            }
        };
    }

    /** 某队列已发布的消息，按发布顺序（示例与测试用） */
    public static List<Object> getPublished(String queue) {
        List<Object> messages = PUBLISHED.get(queue);
        return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
    }

    /** 清空所有队列已发布的消息（示例与测试用） */
    public static void clearPublished() {
        PUBLISHED.clear();
    }
}
