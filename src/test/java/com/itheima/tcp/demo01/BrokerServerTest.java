/*
 * Exercises the broker over real loopback sockets on port 5672, with the server started once on a
 * daemon thread. Each client's first line names its role, and connect sends that line and any
 * messages in a single write. Tests run in @Order sequence and share one lazily opened consumer
 * reader, so expected messages must reach that one reader.
 */
package com.itheima.tcp.demo01;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/*
 * 通过真实Socket测试Broker服务端
 * 已关闭的消费者线程仍会取走消息, 所以所有测试共用一个一直连接的消费者
 * */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class BrokerServerTest {

    /**
     * Opened on first use by consumer() and never closed, so it stays the consumer for every later
     * test.
     */
    private static BufferedReader consumer;

    @BeforeAll
    public static void startBroker() {
        Thread broker = new Thread(() -> {
            try {
                BrokerServer.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon so the blocking server loop does not keep the JVM alive after the tests.
        broker.setDaemon(true);
        broker.start();
    }

    // 连接Broker(等待端口可用), 一次写出text
    private static Socket connect(String text) throws Exception {
        // Retries refused connections while the broker is still binding: attempts 0 to 100, 100 ms
        // apart, then the last ConnectException is rethrown.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", 5672);
                // Each blocking read fails after 5 s instead of hanging when a message never
                // arrives.
                socket.setSoTimeout(5000);
                OutputStream out = socket.getOutputStream();
                out.write(text.getBytes());
                out.flush();
                return socket;
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static BufferedReader consumer() throws Exception {
        if (consumer == null) {
            consumer = new BufferedReader(new InputStreamReader(connect("CONSUMER\n").getInputStream()));
        }
        return consumer;
    }

    @Test
    @Order(0)
    public void aMessageThatCannotBeWrittenToAGoneConsumerGoesToAnother() throws Exception {
        try (Socket producer = connect("PRODUCER\nd1\n")) {
            // 消费者只读一个字节就断开(未读数据使其发送RST), 之后写给它的d2会失败
            try (Socket gone = connect("CONSUMER\n")) {
                // Reading 'd' shows d1 went to this consumer before it closes.
                assertEquals('d', gone.getInputStream().read());
            }
            producer.getOutputStream().write("d2\n".getBytes());
            assertEquals("d2", consumer().readLine());
        }
    }

    @Test
    @Order(1)
    public void messagesOfAProducerThatHungUpReachALaterConsumer() throws Exception {
        // A lowercase first line, which the test expects to be accepted as a producer.
        try (Socket producer = connect("producer\n")) {
            producer.getOutputStream().write("a1\na2\n".getBytes());
        }
        assertEquals("a1", consumer().readLine());
        assertEquals("a2", consumer().readLine());
    }

    @Test
    @Order(2)
    public void messagesSentWithTheFirstLineInOneWriteAreDelivered() throws Exception {
        BufferedReader reader = consumer();
        try (Socket producer = connect("PRODUCER\nm1\nm2\n")) {
            assertEquals("m1", reader.readLine());
            assertEquals("m2", reader.readLine());
        }
    }

    @Test
    @Order(3)
    public void clientsThatSendNoFirstLineDoNotHoldUpOthers() throws Exception {
        // 未发送首行就断开的客户端, 和连接后一直不发送的客户端
        connect("").close();
        try (Socket silent = connect("");
             Socket producer = connect("PRODUCER\ns1\n")) {
            assertEquals("s1", consumer().readLine());
        }
    }
}
