/*
 * Keeps per-vehicle records of pending blocking commands, each with an expiry time, through
 * DB.BlockingCommands. lockBlockingCommand stores a record for the four command kinds treated as
 * blocking, tied to the vehicle whose phone number matches the tracker. getBlockingCommand purges
 * expired records as it reads and returns the first live one, and unlockBlockingCommand loops on
 * it to delete everything left. Database errors are printed and swallowed, so callers see no
 * record rather than an exception.
 */
package br.com.alritor.trackerlib.controller;

import br.com.alritor.dao.BlockingCommand;
import br.com.alritor.dao.BlockingCommandDao;
import br.com.alritor.dao.DB;
import br.com.alritor.dao.Vehicle;
import br.com.alritor.dao.VehicleDao;
import br.com.alritor.trackerlib.Command;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BlockingCommandController {

    /**
     * Uses the command's own timeout as the lifetime of the record.
     */
    public static void lockBlockingCommand(Command command, String trackerPhoneNumber) {
        lockBlockingCommand(command, trackerPhoneNumber, command.getTimeoutMinutes());
    }

    public static void lockBlockingCommand(Command command, String trackerPhoneNumber, int timeoutMinutes) {
        if (isBlockingCommand(command)) {
            try {
                Vehicle vehicle = DB.Vehicles.queryBuilder()
                        .where(VehicleDao.Properties.PhoneNumber.eq(trackerPhoneNumber))
                        .unique();

                // A tracker number with no matching vehicle stores nothing.
                if (vehicle != null) {
                    Calendar timeout = Calendar.getInstance();
                    // Example: locked at 10:00 with a 5-minute timeout, the record expires at
                    // 10:05.
                    timeout.add(Calendar.MINUTE, timeoutMinutes);

                    BlockingCommand bc = new BlockingCommand();
                    bc.setCommand(command.toString());
                    bc.setExpirationDateTime(timeout.getTime());
                    bc.setVehicle(vehicle);

                    DB.BlockingCommands.insertOrReplace(bc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isBlockingCommand(Command command) {
        boolean isBlocking;
        switch (command) {
            case CHANGE_PASSWORD:
            case CHANGE_PHONE_NUMBER:
            case BLOCK_VEHICLE:
            case BLOCK_AND_ACTIVATE_TRACKER:
                isBlocking = true;
                break;
            default:
                isBlocking = false;
        }
        return isBlocking;
    }

    public static void unlockBlockingCommand(Vehicle vehicle){
        if (vehicle != null) {
            try {
                vehicle.resetBlockingCommands();

                BlockingCommand bc;
                // Each pass re-queries, which purges expired records, and deletes the first live
                // one until none remain; the break, not the while test, ends the loop.
                do {
                    bc = getBlockingCommand(vehicle);
                    if (bc == null){
                        break;
                    }
                    DB.BlockingCommands.delete(bc);
                } while (bc != null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static BlockingCommand getBlockingCommand(Vehicle vehicle){
        BlockingCommand bc = null;
        if (vehicle != null) {
            try {
                Date nowDate = Calendar.getInstance().getTime();
                List<BlockingCommand> commands = DB.BlockingCommands.queryBuilder()
                        .where(BlockingCommandDao.Properties.VehicleId.eq(vehicle.getId()))
                        .list();

                // Iterates a copy so that removing from commands inside the loop does not disturb
                // the iteration.
                List<BlockingCommand> newCommands = new ArrayList<>(commands);
                for (BlockingCommand newBC : newCommands) {
                    // Strictly later: a record whose expiry equals the current millisecond still
                    // counts as live.
                    if (nowDate.getTime() > newBC.getExpirationDateTime().getTime()) {
                        DB.BlockingCommands.delete(newBC);
                        commands.remove(newBC);
                    }
                }
                bc = (commands.size() > 0) ? commands.get(0) : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bc;
    }
}
