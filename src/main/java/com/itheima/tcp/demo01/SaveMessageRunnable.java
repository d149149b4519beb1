/*
 * Handles the producer side of a connection. It keeps reading lines through the reader that
 * already consumed the role line and puts each one into the shared queue. When the producer closes
 * its end, it closes the socket and the task ends.
 */
package com.itheima.tcp.demo01;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/*
* 存储消息线程任务类
* */
public class SaveMessageRunnable implements Runnable{

    private Socket socket;
    private LinkedBlockingQueue<String> linkedBlockingQueue;
    private BufferedReader br;

    public SaveMessageRunnable(Socket socket, LinkedBlockingQueue<String> linkedBlockingQueue, BufferedReader br) {
        this.socket = socket;
        this.linkedBlockingQueue = linkedBlockingQueue;
        this.br = br;
    }

    @Override
    public void run() {


        // 3. 接收到Socket连接,进行读取 存入消息队列 使用多线程
        while (true){
            try {
                String line = null;

                // readLine returns null at end of stream. For example, a producer that sends "a"
                // and "b" and then closes queues "a" and then "b".
                while((line = br.readLine()) != null){
                    linkedBlockingQueue.put(line);
                }

                // 生产者已断开连接
                socket.close();
                break;
            } catch (IOException | InterruptedException e) {
                // A read failure or an interrupt closes the socket and ends the task. The outer
                // loop runs again only if that close throws.
                try {
                    socket.close();
                    break;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }
}
