package gg.dalvovik.hytale.core;

import gg.dalvovik.hytale.core.ProtocolModels.PulledCommand;
import java.util.Collection;

/**
 * Blocking queue calls the engine makes on its worker thread: pull a command for the online
 * identifiers, then report done or fail by the command's id.
 */
interface QueueApi {
    ProtocolOutcome<PulledCommand> pull(Collection<String> onlineIdentifiers) throws InterruptedException;

    ProtocolOutcome<Void> done(long commandId) throws InterruptedException;

    ProtocolOutcome<Void> fail(long commandId, String reason) throws InterruptedException;
}
