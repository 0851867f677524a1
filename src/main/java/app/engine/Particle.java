/*
 * Playback state for one entry: an archive, group and file ids, alpha, speed and flags.
 * ClientScriptOps.restartParticles resets these fields and passes the entries to
 * ParticleUpdater.spawn.
 */
package app.engine;


public final class Particle {

    public MidiConverter emitterSettings;
    public Synthesizer animation;
    public int spriteId;
    public int frame;
    public int alpha;
    public float speed;
    public boolean flipped;
    public boolean visible;
    public boolean expired;
    public SoundCache texture;
    public boolean paused;
    public FileLoader archive;

    public Particle(FileLoader archive, int spriteId, int alpha) {
        this.speed = 0.0F;
        this.flipped = false;
        this.visible = false;
        this.archive = archive;
        this.spriteId = spriteId;
        this.frame = 0;
        this.alpha = alpha;
    }

    /**
     * Looks up the "scape main" group and its unnamed file in the archive and starts at alpha 255.
     * The -1 and 0 values assigned first are overwritten.
     */
    public Particle(FileLoader archive) {
        this.spriteId = -1;
        this.frame = -1;
        this.alpha = 0;
        this.speed = 0.0F;
        this.flipped = false;
        this.visible = false;
        this.spriteId = archive.findGroup("scape main");
        this.frame = archive.getFileIndex("", this.spriteId);
        this.archive = archive;
        this.alpha = 255;
    }
}
