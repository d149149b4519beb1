/*
 * Runs a TCP message broker on port 5672. Each accepted connection goes to the shared cached
 * thread pool, which reads the connection's first line to decide its role. A first line of
 * "PRODUCER", in any letter case, makes it a producer whose later lines are stored in the static
 * queue. Any other first line makes it a consumer that is sent lines taken from that queue. All
 * connections share the one queue, so a line taken by one consumer is not delivered to the others.
 */
package com.itheima.tcp.demo01;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* 启动Broker服务端如何设计
*
* 1. 创建ServerSocket服务端
* 2. while循环阻塞监听Socket连接
* 3. 接收到Socket连接,进行读取 存入消息队列 使用多线程
* 4. 接收到Socket连接,进行写出 读取消息队列 使用多线程
*
* 需要维护全局消息队列,每个线程都要对其操作
*
* */
public class BrokerServer {

  /**
   * Created without a capacity, so its limit is Integer.MAX_VALUE: producers effectively never
   * wait on put, while consumers wait on take until a line arrives.
   */
  private static LinkedBlockingQueue<String> linkedBlockingQueue = new LinkedBlockingQueue<String>();

  /**
   * A cached pool starts a new thread when none is idle, so long-running producer and consumer
   * tasks do not hold back newly accepted connections.
   */
  private static ExecutorService executorService = Executors.newCachedThreadPool();

  private static Logger logger = LoggerFactory.getLogger(BrokerServer.class);

  public static void main(String[] args) throws IOException, InterruptedException {
    // 1. 创建ServerSocket服务端
    ServerSocket serverSocket = new ServerSocket(5672);
    logger.info("broker server starting success , server port is : 5672");

    while (true) {
      // 2. while循环阻塞监听Socket连接
      Socket socket = serverSocket.accept();

      // 在线程中读取首行, 不阻塞后续连接
      executorService.execute(() -> {
        try {
          // This same reader is passed on to the producer task, so any lines it already buffered
          // after the first are not lost.
          BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          // This blocks a pool thread rather than the accept loop, so a silent client does not
          // stop others from connecting.
          String line = br.readLine();
          if (line == null) {
            // 未发送首行就已断开
            socket.close();
          } else if (line.equalsIgnoreCase("PRODUCER")) {

            // 3. 接收到Socket连接,进行读取 存入消息队列 使用多线程
            executorService.execute(new SaveMessageRunnable(socket , linkedBlockingQueue , br));
          } else {

            // 4. 接收到Socket连接,进行写出 读取消息队列 使用多线程
            executorService.execute(new SendMessageRunnable(socket , linkedBlockingQueue));
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      });
    }
  }

}
