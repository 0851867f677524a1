/*
 * Two static BigInteger constants and two static script helpers. restartParticles resets every
 * particle in ResourceRegistry.secondList and passes them, with the registry's four timing values,
 * to ParticleUpdater.spawn. handleIntOperation serves opcodes 5306 to 5310 against the shared int
 * stack RegionLoader.idBuffer, whose top is tracked by ScriptCounters.intStackPointer.
 */
package app.engine;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class ClientScriptOps {

    public static final BigInteger rsaModulus =
            new BigInteger("80782894952180643741752986186714059433953886149239752893425047584684715842049");
    public static final BigInteger rsaExponent =
            new BigInteger("7237300117305667488707183861728052766358166655052137727439795191253340127955075499635575104901523446809299097934591732635674173519120047404024393881551683");

    /**
     * An empty list does nothing. Otherwise each particle is unpaused, unexpired, hidden and
     * unflipped, gets the given archive and alpha, and has its speed set to zero. The particles
     * are gathered into a new list and spawned in a single call whose last argument is false.
     */
    public static void restartParticles(int alpha, FileLoader archive) {
        ArrayList particles = ResourceRegistry.secondList;
        if (!particles.isEmpty()) {
            ArrayList restarted = new ArrayList();
            Iterator iterator = particles.iterator();

            while (iterator.hasNext()) {
                Particle particle = (Particle) iterator.next();
                particle.paused = false;
                particle.expired = false;
                particle.visible = false;
                particle.flipped = false;
                particle.archive = archive;
                particle.alpha = alpha;
                particle.speed = 0.0F;
                restarted.add(particle);
            }
            ParticleUpdater.spawn(restarted, ResourceRegistry.firstTiming, ResourceRegistry.secondTiming, ResourceRegistry.thirdTiming,
                    ResourceRegistry.fourthTiming, false);
        }
    }

    /**
     * Returns 1 when the opcode is handled here and 2 otherwise, so the caller can try another
     * handler. A push writes and then advances the pointer, and a pop decrements it before
     * reading. 5306 pushes 2 in wide mode and 1 otherwise. 5307 and 5309 pop a mode and act only
     * on 1 or 2, but the value is consumed either way. 5310 drops the top value.
     */
    public static int handleIntOperation(int opcode) {
        if (opcode == 5306) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = !GameState.wideMode ? 1 : 2;
            return 1;
        } else if (opcode == 5307) {
            int mode = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            if (mode == 1 || mode == 2) {
                HttpMethod.setDisplayMode(mode);
            }

            return 1;
        } else if (opcode == 5308) {
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = AudioSettings.settings.displayMode;
            return 1;
        } else if (opcode == 5309) {
            int mode = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            if (mode == 1 || mode == 2) {
                AudioSettings.settings.displayMode = mode;
                // The state is saved only after the new display mode has been stored.
                Animation.saveState();
            }

            return 1;
        } else if (opcode == 5310) {
            --ScriptCounters.intStackPointer;
            return 1;
        } else {
            return 2;
        }
    }

}
