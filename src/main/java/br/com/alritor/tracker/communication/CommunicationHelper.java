/*
 * Sends tracker commands through CommandManager and wraps each one in an AsyncCommand that reports
 * a response, timeout or cancel to its listeners. Each send builds a CommandCallback. Its
 * onResponse stops the command's own Timer and passes a new result to the AsyncCommand, while a
 * TimerTask on that Timer marks the command timed out if no response came in time. The blocking
 * variants also show a progress dialog through the fragment and dismiss it on either outcome.
 * Callbacks registered for Command.ANY_COMMAND are kept in generalCallbacks; they hear every
 * timeout raised by this helper and are unregistered together by removeGenericCallbacks.
 */
package br.com.alritor.tracker.communication;

import android.app.ProgressDialog;

import br.com.alritor.dao.Vehicle;
import br.com.alritor.tracker.TrackerFragment;
import br.com.alritor.trackerlib.Command;
import br.com.alritor.trackerlib.CommandCallback;
import br.com.alritor.trackerlib.CommandManager;
import br.com.alritor.trackerlib.CustomCommand;
import br.com.alritor.trackerlib.Response;
import br.com.alritor.trackerlib.formatter.DateFormatter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationHelper {
    /**
     * Supplies the dialog message strings and shows and dismisses the progress dialogs; only the
     * blocking setup uses it.
     */
    private TrackerFragment fragment;
    /**
     * Holds only AsyncCommands registered for Command.ANY_COMMAND, and every access in this class
     * goes through a synchronized method.
     */
    protected final LinkedList<AsyncCommand> generalCallbacks = new LinkedList<AsyncCommand>();

    public CommunicationHelper(TrackerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Tells every general listener about a timeout without changing its status or unregistering
     * it. Synchronized with the methods that add and remove them, since timeouts come from the
     * timers' threads.
     */
    public synchronized void notifyTimeoutToCallbacks() {
        for (AsyncCommand command : generalCallbacks) {
            command.notifyTimeoutNoRemove();
        }
    }

    /**
     * The timer is cancelled first so that a pending timeout task cannot run after a response. The
     * returned flag is the result's handled state after setResult: true if some listener left it
     * handled, and false if none did or there were none. If the command had already timed out or
     * been cancelled, setResult drops the result and this returns the constructor's true.
     */
    private boolean handleResponse(CommandCallback cb, Timer timeoutTimer, AsyncCommand async) {
        timeoutTimer.cancel();
        AsyncCommand.AsyncCommandResult result = new AsyncCommand.AsyncCommandResult(cb.getResponse(), cb.getNumber(), cb.getEntries());
        async.setResult(result);
        return result.isHandled();
    }

    /**
     * Runs on the Timer's background thread. The general listeners hear of the timeout first; then
     * the command itself moves to TIMEOUT, is unregistered and notifies its own listeners.
     */
    private void handleTimeout(AsyncCommand async) {
        notifyTimeoutToCallbacks();
        async.notifyTimeout();
    }

    public AsyncCommand sendBlockingCommand(Vehicle vehicle, Command command) {
        return sendBlockingCommand(vehicle.getPhoneNumber(), vehicle.getTrackerPassword(), command);
    }

    /**
     * Returns at once with the command in WAITING_RESPONSE, and the result arrives later through
     * its listeners. Setup must come before the send, because sendCommand takes async.callback and
     * setup is what assigns it.
     */
    public AsyncCommand sendBlockingCommand(String phoneNumber, String password, Command command) {
        final AsyncCommand async = setupCallbackForBlockingCommand(phoneNumber, command);
        CommandManager.sendCommand(phoneNumber,  command, password, async.callback);
        return async;
    }

    public AsyncCommand sendBlockingCommand(Vehicle vehicle, CustomCommand command) {
        return sendBlockingCommand(vehicle.getPhoneNumber(), command);
    }

    /**
     * Custom commands are sent without the tracker password.
     */
    public AsyncCommand sendBlockingCommand(String phoneNumber, CustomCommand command) {
        final AsyncCommand async = setupCallbackForBlockingCommand(phoneNumber, command);
        CommandManager.sendCommand(phoneNumber,  command, async.callback);
        return async;
    }

    /**
     * The dialog is shown before anything is sent and is dismissed on a response or on a timeout.
     */
    private AsyncCommand setupCallbackForBlockingCommand(String phoneNumber, final Command command) {
        final String message = fragment.getString(command.getStringId());
        final ProgressDialog progress = fragment.showProgressDialog(message);

        final Timer timeoutTimer = new Timer();
        // The AsyncCommand holds this same Timer, so cancel, notifyTimeout and
        // removeGenericCallbacks can stop it.
        final AsyncCommand async = new AsyncCommand(phoneNumber, timeoutTimer);
        async.callback = new CommandCallback(command) {
            @Override
            public boolean onResponse() {
                fragment.diagDismissSafe(progress);
                return handleResponse(this, timeoutTimer, async);
            }

            @Override
            public void onMessageDelivered() {
                // Delivery is tracked apart from the status, so a delivered command can still time
                // out.
                async.delivered = true;
            }
        };

        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's thread, not on the UI thread.
                fragment.diagDismissSafe(progress);
                handleTimeout(async);
            }
        };
        // With zero or negative minutes no timeout is scheduled, and the command stays in
        // WAITING_RESPONSE until a response arrives or cancel is called. For example, 3 minutes
        // schedules the task after 3 * MINUTE_MILLIS milliseconds.
        if (command.getTimeoutMinutes() > 0) {
            timeoutTimer.schedule(timeoutTask, command.getTimeoutMinutes() * DateFormatter.MINUTE_MILLIS);
        }
        return async;
    }

    /**
     * Same flow as the Command overload, for a CustomCommand.
     */
    private AsyncCommand setupCallbackForBlockingCommand(String phoneNumber, final CustomCommand command) {
        final String message = fragment.getString(command.getStringId());
        final ProgressDialog progress = fragment.showProgressDialog(message);

        final Timer timeoutTimer = new Timer();
        final AsyncCommand async = new AsyncCommand(phoneNumber, timeoutTimer);
        async.callback = new CommandCallback(command) {
            @Override
            public boolean onResponse() {
                fragment.diagDismissSafe(progress);
                return handleResponse(this, timeoutTimer, async);
            }

            @Override
            public void onMessageDelivered() {
                async.delivered = true;
            }
        };

        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                fragment.diagDismissSafe(progress);
                handleTimeout(async);
            }
        };
        if (command.getTimeoutMinutes() > 0) {
            timeoutTimer.schedule(timeoutTask, command.getTimeoutMinutes() * DateFormatter.MINUTE_MILLIS);
        }
        return async;
    }

    /**
     * Registers a listener for the vehicle's number without sending anything. Only ANY_COMMAND
     * registrations join generalCallbacks; this helper does not track the others.
     */
    public synchronized AsyncCommand addCallbackAsync(Vehicle vehicle, final Command command) {

        final AsyncCommand async = setupCallbackForCommandAsync(vehicle.getPhoneNumber(), command);
        CommandManager.addCallback(vehicle.getPhoneNumber(),  command, async.callback);

        if (command == Command.ANY_COMMAND)
            generalCallbacks.add(async);

        return async;
    }

    /**
     * Each command's status and listeners are left untouched, so none of them hears onCancel.
     */
    public synchronized void removeGenericCallbacks() {
        while (generalCallbacks.size() > 0) {
            // Each entry is unregistered from CommandManager, and its timer stopped, before it is
            // dropped from the list.
            CommandManager.removeCallback(generalCallbacks.getFirst().callback);
            generalCallbacks.getFirst().timeoutTimer.cancel();
            generalCallbacks.removeFirst();
        }
    }

    public AsyncCommand sendCommandAsync(Vehicle vehicle, Command command) {
        return sendCommandAsync(vehicle.getPhoneNumber(), vehicle.getTrackerPassword(), command);
    }

    public AsyncCommand sendCommandAsync(String phoneNumber, String password, Command command) {
        final AsyncCommand async = setupCallbackForCommandAsync(phoneNumber, command);
        CommandManager.sendCommand(phoneNumber,  command, password, async.callback);
        return async;
    }

    public AsyncCommand sendCommandAsync(Vehicle vehicle, CustomCommand command) {
        return sendCommandAsync(vehicle.getPhoneNumber(), command);
    }

    public AsyncCommand sendCommandAsync(String phoneNumber, CustomCommand command) {
        final AsyncCommand async = setupCallbackForCommandAsync(phoneNumber, command);
        CommandManager.sendCommand(phoneNumber,  command, async.callback);
        return async;
    }

    /**
     * Same as the blocking setup but without a dialog, so the fragment is never used here.
     */
    private AsyncCommand setupCallbackForCommandAsync(String phoneNumber, final Command command) {
        final Timer timeoutTimer = new Timer();
        final AsyncCommand async = new AsyncCommand(phoneNumber, timeoutTimer);
        async.callback = new CommandCallback(command) {
            @Override
            public boolean onResponse() {
                return handleResponse(this, timeoutTimer, async);
            }

            @Override
            public void onMessageDelivered() {
                async.delivered = true;
            }
        };

        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                handleTimeout(async);
            }
        };
        if (command.getTimeoutMinutes() > 0) {
            timeoutTimer.schedule(timeoutTask, command.getTimeoutMinutes() * DateFormatter.MINUTE_MILLIS);
        }
        return async;
    }

    private AsyncCommand setupCallbackForCommandAsync(String phoneNumber, final CustomCommand command) {
        final Timer timeoutTimer = new Timer();
        final AsyncCommand async = new AsyncCommand(phoneNumber, timeoutTimer);
        async.callback = new CommandCallback(command) {
            @Override
            public boolean onResponse() {
                return handleResponse(this, timeoutTimer, async);
            }

            @Override
            public void onMessageDelivered() {
                async.delivered = true;
            }
        };

        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                handleTimeout(async);
            }
        };
        if (command.getTimeoutMinutes() > 0) {
            timeoutTimer.schedule(timeoutTask, command.getTimeoutMinutes() * DateFormatter.MINUTE_MILLIS);
        }
        return async;
    }


    /**
     * Tracks one command. Its status starts at WAITING_RESPONSE and leaves it once: to
     * RECEIVING_RESPONSES on the first result, or to TIMEOUT or CANCELED. Cancel and notifyTimeout
     * act only in WAITING_RESPONSE, and setResult is ignored after TIMEOUT or CANCELED. In
     * RECEIVING_RESPONSES, each further result replaces the last one and notifies the listeners
     * again.
     */
    public static class AsyncCommand {

        private static String TAG = "AsyncCommand";
        private List<TaskCompletionListener> commandListeners;
        private AsyncCommandResult result;
        private AsyncCommandStatus status;
        /**
         * The setup methods assign this right after construction; cancel and notifyTimeout hand it
         * to CommandManager.removeCallback.
         */
        private CommandCallback callback;
        private Timer timeoutTimer;
        private String phoneNumber;
        private boolean delivered;

        public AsyncCommand(String phoneNumber, Timer timeoutTimer) {
            this.timeoutTimer = timeoutTimer;
            this.phoneNumber = phoneNumber;
            commandListeners = new LinkedList<TaskCompletionListener>();
            status = AsyncCommandStatus.WAITING_RESPONSE;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * On an already completed command, every listener, not only the new one, gets onCompleted
         * again with the stored result.
         */
        public void addOnCompletedListener(TaskCompletionListener listener) {
            commandListeners.add(listener);
            if (this.isCompleted())
                this.notifyResult();
        }

        public void cancel() {
            if (status == AsyncCommandStatus.WAITING_RESPONSE) {
                status = AsyncCommandStatus.CANCELED;
                timeoutTimer.cancel();
                CommandManager.removeCallback(callback);
                for (TaskCompletionListener listener : commandListeners)
                    listener.onCancel();
            }
        }

        /**
         * The status changes before the listeners run, so a cancel or timeout raised from inside a
         * listener is ignored.
         */
        private void setResult(AsyncCommandResult result) {
            if (status == AsyncCommandStatus.TIMEOUT || status == AsyncCommandStatus.CANCELED)
                return;
            this.result = result;
            status = AsyncCommandStatus.RECEIVING_RESPONSES;
            this.notifyResult();
        }

        public AsyncCommandResult getResult() {
            if (!this.isCompleted())
                throw new IllegalStateException("O AsyncCommand ainda não terminou");
            return result;
        }

        public void notifyTimeout() {
            if (status == AsyncCommandStatus.WAITING_RESPONSE) {
                status = AsyncCommandStatus.TIMEOUT;
                timeoutTimer.cancel();
                CommandManager.removeCallback(callback);
                for (TaskCompletionListener listener : commandListeners)
                    listener.onTimeout();
            }
        }

        /**
         * Status, timer and registration are left as they are, so a general callback stays
         * registered after hearing of another command's timeout.
         */
        public void notifyTimeoutNoRemove() {
            for (TaskCompletionListener listener : commandListeners)
                listener.onTimeout();
        }

        /**
         * The final flag is true if it read true right after any listener returned. A new result
         * starts handled, so a listener declines by calling setHandled(false), and the next
         * listener then sees false. For example, if A leaves the flag and B sets it false, A's
         * read already made the result true. With no listeners the flag becomes false. A listener
         * that throws is logged and skipped without counting.
         */
        private void notifyResult() {
            boolean handled = false;
            for (TaskCompletionListener listener : commandListeners) {
                try {
                    listener.onCompleted(result);
                    handled |= result.handled;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            result.handled = handled;
        }

        /**
         * Completed means a result exists and a listener left it handled; an unhandled result
         * keeps getResult throwing.
         */
        public boolean isCompleted() {
            return result == null ? false : result.isHandled();
        }

        public boolean getDelivered() {
            return delivered;
        }

        public static class AsyncCommandResult {
            private Response response;
            private Map<String, String> entries;
            private String phoneNumber;
            private boolean handled;

            /**
             * A result starts handled, so a listener that never touches the flag counts as
             * handling it.
             */
            public AsyncCommandResult(Response response, String phoneNumber, Map<String, String> entries) {
                handled = true;
                this.response = response;
                this.entries = entries;
                this.phoneNumber = phoneNumber;
            }

            public Response getResponse() {
                return response;
            }

            public String getPhoneNumber() {
                return phoneNumber;
            }

            public void setHandled(boolean handled) {
                this.handled = handled;
            }

            public boolean isHandled() {
                return handled;
            }

            /**
             * True only when every given key maps to a non-null value, and true when no keys are
             * given. For example, entries {a=1} checked for a and b return false at b.
             */
            public boolean hasResponseEntry(String... checkEntries) {
                for (String entry : checkEntries)
                    if (this.getResponseEntry(entry) == null)
                        return false;
                return true;
            }

            public String getResponseEntry(String entry) {
                return entries.get(entry);
            }

            public Map<String, String> getEntries() {
                return entries;
            }
        }

        /**
         * Subclasses must implement onCompleted and onTimeout; onCancel does nothing unless it is
         * overridden.
         */
        public static abstract class TaskCompletionListener {
            public abstract void onCompleted(AsyncCommandResult result);

            public void onCancel() {
            }

            public abstract void onTimeout();
        }
    }
}
