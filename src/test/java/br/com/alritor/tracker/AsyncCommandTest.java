/*
 * Checks that AsyncCommand calls its listeners in registration order when the result is set, and
 * calls a listener added later at once with the stored result.
 */
package br.com.alritor.tracker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import br.com.alritor.tracker.communication.AsyncCommand;

import static org.junit.Assert.assertEquals;

/** The stand-alone AsyncCommand: its listeners and a result that none of them has handled. */
public class AsyncCommandTest {

    @Test
    public void listenersHearTheResultUntilOneHandlesItAndALateOneHearsItAlone() {
        final List<String> heard = new ArrayList<>();
        AsyncCommand command = new AsyncCommand();
        command.addOnCompletedListener(result -> heard.add("first"));
        command.addOnCompletedListener(result -> heard.add("second"));

        command.setResult(AsyncCommand.AsyncCommandResult.OK);
        assertEquals("[first, second]", heard.toString());

        // Added after setResult, this listener runs immediately, since neither earlier listener
        // marked the result handled.
        command.addOnCompletedListener(result -> {
            heard.add("late");
            result.setHandled(true);
        });
        assertEquals("[first, second, late]", heard.toString());
    }
}
