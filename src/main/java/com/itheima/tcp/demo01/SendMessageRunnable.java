/*
 * Handles the consumer side of a connection. It repeatedly waits on the shared queue for the next
 * line and writes it to this socket, followed by a line separator. It stops when a write fails or
 * the thread is interrupted.
 */
package com.itheima.tcp.demo01;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * 发送消息线程任务类
 * */
public class SendMessageRunnable implements Runnable {

    private Socket socket;
    private LinkedBlockingQueue<String> linkedBlockingQueue;

    public SendMessageRunnable(Socket socket, LinkedBlockingQueue<String> linkedBlockingQueue) {
        this.socket = socket;
        this.linkedBlockingQueue = linkedBlockingQueue;
    }

    @Override
    public void run() {

        while (true) {
            // This is reset on each pass, so the put-back below only re-queues a line taken in the
            // current round.
            String take = null;
            try {

                // take removes the line from the queue and waits while the queue is empty.
                take = linkedBlockingQueue.take();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                bw.write(take);
                bw.newLine();
                // Without the flush, the line could stay in the writer's buffer and never reach
                // the consumer.
                bw.flush();
            } catch (IOException | InterruptedException e) {
                try {
                    // 写出失败的消息放回队列, 交给其他消费者
                    if (take != null) {
                        // offer appends at the tail, so the returned line goes behind any lines
                        // already waiting.
                        linkedBlockingQueue.offer(take);
                    }
                    socket.close();
                    break;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }
}
