/*
 * Runs device commands one at a time on a single worker thread. enqueue places each command in a
 * one-slot deque, and the worker takes it, calls execute with a Waiter as the callback, then
 * blocks until onDone releases the Waiter's semaphore or the timeout passes before it takes the
 * next command. startWorker must run once for anything queued to execute.
 */
package com.fenvara.live360.protocol;

import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CommandQueue {
    /**
     * enqueue synchronizes on this holder, so concurrent producers are serialised when they
     * replace the pending command.
     */
    private final QueueHolder holder = new QueueHolder();

    private Command takeCommand() {
        QueuedCommand queued=null;
        try{
            queued = holder.items.take();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return queued;
    }
    private Waiter newWaiter() {
        // Each command gets a fresh Waiter with a 7676 ms limit, so one command's onDone cannot
        // release the wait for another.
        return new Waiter(7676L);
    }
    private Waiter awaitWaiter(Waiter waiter) throws TimeoutException {
        Semaphore latch = waiter.getLatch();
        try {
            // Succeeds only if the command has called onDone within the limit. If it does not, a
            // TimeoutException is thrown and the worker moves on.
            if (latch.tryAcquire(waiter.getTimeoutMs(), TimeUnit.MILLISECONDS)) {
                return waiter;
            } else {
                throw new TimeoutException("More than " + waiter.getTimeoutMs() + " ms.");
            }
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return waiter;
    }



    public void enqueue(Command command){
        synchronized (holder){
            boolean result=false;
            try{
                //数据被队列接收
                 result = holder.items.offer(new QueuedCommand(command), 20, TimeUnit.MILLISECONDS);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
            // If the slot is still full, the queued entry is kept and its inner command is
            // overwritten. Only the newest pending command survives: with A pending, enqueuing B
            // and then C leaves C.
            if (!result) {
                QueuedCommand last = null;
                try {
                    if (!holder.items.isEmpty()) {
                        last = holder.items.getLast();
                    }
                } catch (NoSuchElementException e) {//没有最后的元素
                }
                //Replace the pending command while the queue is full.
                if (last != null) {
                    last.command = command;
                }
            }

        }
    }

    public void startWorker(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop never ends. A command that never calls onDone holds up the queue for
                // the full timeout.
                while (true){
                    Command command = takeCommand();
                    Waiter waiter = newWaiter();
                    command.execute(waiter);
                    try{
                        waiter = awaitWaiter(waiter);
                    }catch(TimeoutException e){
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    private static class QueueHolder {
        /**
         * Capacity 1 means at most one command waits behind the one that is running.
         */
        private LinkedBlockingDeque<QueuedCommand> items = new LinkedBlockingDeque<>(1);
    }
    public interface Command {
        void execute(Callback callback);
    }
    /**
     * The wrapper adds one level of indirection, which lets enqueue swap the command while the
     * wrapper stays in the deque.
     */
    private static class QueuedCommand implements Command {
        private Command command;
        public QueuedCommand(Command command) {
            this.command = command;
        }
        @Override
        public void execute(Callback callback) {
            command.execute(callback);
        }
    }
    public interface Callback {

        void onDone();
    }
    private static class Waiter implements Callback {
        private long timeoutMs = 7676L;
        private Semaphore latch;

        Waiter(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            this.latch = new Semaphore(0);
        }

        @Override
        public void onDone() {
            // Releasing one permit lets the single tryAcquire in awaitWaiter succeed. It can be
            // called from any thread.
            this.latch.release();
        }

        Semaphore getLatch() {
            return latch;
        }

        long getTimeoutMs() {
            return timeoutMs;
        }
    }
}
