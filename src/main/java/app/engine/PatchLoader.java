/*
 * Prepares note patches for the particles in ResourceRegistry.firstList, one pass per execute
 * call. A particle is counted as done when it is null, already expired, or lacks an archive,
 * sprite id or frame; otherwise its settings are decoded, a SoundCache is built from lightMap and
 * shadowMap, and its synthesizer prepares notes with tintMap. execute returns true once every
 * entry is done, or on an error after storing a message with setName.
 */
package app.engine;

import java.util.ArrayList;

import app.engine.Cache.LruCache;

public final class PatchLoader extends Task {

    public FileLoader tintMap;
    public FileLoader shadowMap;
    public FileLoader lightMap;

    @Override
    public boolean execute() {
        int c = 0;
        for (Particle p : (ArrayList<Particle>) ResourceRegistry.firstList) {
            if (p != null) {
                Synthesizer s = p.animation;
                // A synthesizer with more than one voice and a non-empty sample cache ends the
                // pass with an error message.
                if (s.voiceCount > 1) {
                    boolean active = false;
                    synchronized (s) {
                        LruCache c2 = s.sampleCache;
                        int size = 0;
                        // Entries are counted by walking each bucket's circular list from its
                        // sentinel, while holding the synthesizer's lock.
                        for (int i = 0; i < c2.table.size; i++) {
                            LinkedNode e = c2.table.buckets[i];
                            for (LinkedNode k = e.next; k != e; k = k.next) {
                                ++size;
                            }
                        }
                        active = size > 0;
                    }
                    if (active) {
                        this.setName("Attempted to load patches of already loading midiplayer!");
                        return true;
                    }
                }
            }
            if (p != null && !p.expired) {
                try {
                    FileLoader reader = p.archive;
                    if (reader != null) {
                        int id = p.spriteId;
                        if (id != -1) {
                            int found = p.frame;
                            if (found != -1) {
                                // Decoded settings stay on the particle; a null result leaves it
                                // uncounted so a later call retries.
                                if (p.emitterSettings == null && (p.emitterSettings = MidiConverter.decode(reader, id, found)) == null) {
                                    continue;
                                }
                                if (p.texture == null) {
                                    SoundCache o = new SoundCache(this.lightMap, this.shadowMap);
                                    p.texture = o;
                                }
                                // Only a successful preparation marks the particle expired, so
                                // later calls count it as done.
                                if (p.animation.prepareNotes(p.emitterSettings, this.tintMap, p.texture)) {
                                    ++c;
                                    p.expired = true;
                                    p.animation.startLoader();
                                }
                                continue;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.setName(e.getMessage());
                    return true;
                }
            }
            ++c;
        }
        // With three entries and one still preparing, c is 2 and the call returns false.
        return c == ResourceRegistry.firstList.size();
    }

    public PatchLoader(Task t) {
        super(t);
    }
}
