package br.com.alritor.tracker.communication;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AsyncCommand {

    private static String TAG = "AsyncCommand";
    private List<TaskCompletionListener> completelisteners;
    private boolean completed;
    private AsyncCommandResult result;
    private Boolean delivered;

    public AsyncCommand() {
        completelisteners = new LinkedList<TaskCompletionListener>();
    }

    /**
     * A listener added after completion runs at once with the stored result; the earlier
     * listeners have heard it already and are not run again.
     */
    public AsyncCommand addOnCompletedListener(TaskCompletionListener listener) {
        completelisteners.add(listener);
        if (this.completed)
            this.raiseListener(Collections.singletonList(listener));

        return this;
    }

    private TaskHandledListener handledlistener;

    public void setOnHandledListener(TaskHandledListener listener) {
        this.handledlistener = listener;
        // Fires immediately if the result was already handled before this listener was set.
        if (result != null && result.isHandled())
            handledlistener.onHandled();
    }

    /**
     * Listeners run in order until one leaves the result handled. Then the list is cleared, the
     * handled listener fires and later listeners are skipped. A throwing listener is logged and
     * the next one runs.
     */
    private void raiseListener(List<TaskCompletionListener> listeners) {
        for (TaskCompletionListener listener : listeners) {
            try {
                listener.onCompleted(result);
                if (result.isHandled()) {
                    completelisteners.clear();
                    if (handledlistener != null)
                        handledlistener.onHandled();
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setResult(AsyncCommandResult result) {
        completed = true;
        this.result = result;
        // The shared instance may still be marked handled by an earlier command.
        result.setHandled(false);
        this.raiseListener(completelisteners);
    }

    public AsyncCommandResult getResult() {
        if (!this.isCompleted())
            throw new IllegalStateException("O AsyncCommand ainda não terminou");
        return result;
    }

    synchronized public boolean isCompleted() {
        return completed;
    }

    public Boolean getDelivered() {
        return delivered;
    }

    public void setDelivered(Boolean delivered) {
        this.delivered = delivered;
    }

    public static interface TaskCompletionListener {
        void onCompleted(AsyncCommandResult result);
    }

    public static interface TaskHandledListener {
        void onHandled();
    }

    /**
     * OK and TIMEOUT are single shared instances, so a response or handled flag set on one is seen
     * by every command holding it. A result starts unhandled, until a listener handles it.
     */
    public static enum AsyncCommandResult {
        OK,
        TIMEOUT;

        AsyncCommandResult() {
            this.handled = false;
        }

        private String response;
        private boolean handled;

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public void setHandled(boolean handled) {
            this.handled = handled;
        }

        public boolean isHandled() {
            return handled;
        }
    }
}
