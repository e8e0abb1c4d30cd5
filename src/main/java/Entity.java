/**
 * Holds one sprite's position, depth, flag bits and animation state; each constructed instance
 * claims the next slot in Settings.active.entities, which count and get read. tick steps the frame
 * through ANIMATIONS[group][animId], switching to queuedAnim at the end, and setDirty raises
 * GameScreen.redraw for group 0. Flag 0x80 freezes ticking, 0x40 shows the entity and 0x20 marks
 * it for redraw.
 */
public final class Entity {

	/**
	 * Frame numbers per [group][animId]; getTableFrame returns the entry at frame, and groups 4 to
	 * 6 are empty.
	 */
	public static short[][][] ANIMATIONS = {
		
		// anims0
		{
		{ 0 },
		{ 1 },
		{ 2 },
		{ 3, 4, 5, 6 },
		{ 7 },
		{ 8 },
		{ 0 },
		},
		
		// anims1
		{
		{ 0, 0, 8, 8, 1, 1, 9, 9, 2, 2, 1, 1 },
		{ 0, 1, 2, 3, 4, 5, 6, 7 },
		{ 10, 10, 10, 6, 6, 6, 6, 6 },
		{ 11, 11, 11, 4, 4, 4, 4, 4 },
		{ 8, 8, 8, 0, 0, 0, 0, 0 },
		{ 9, 9, 9, 2, 2, 2, 2, 2 },
		{ 6 },
		{ 4 },
		{ 0 },
		{ 2 },
		{ 0, 1, 2, 1 },
		{ 0, 1, 2, 3, 4, 5, 6, 7 },
		},
		
		// anims2
		{
		{ 1 },
		{ 1 },
		{ 0, 1, 2, 1 },
		{ 0, 5, 6 },
		{ 2, 3, 4 },
		{ 0, 5, 6 },
		{ 2, 3, 4 },
		{ 0 },
		{ 2 },
		{ 0 },
		{ 2 },
		{ 7, 8 },
		{ 7, 8 },
		{ 0 },
		},
		
		// anims3
		{
		{ 1 },
		{ 1 },
		{ 0, 1, 2, 1 },
		{ 7, 3 },
		{ 8, 4 },
		{ 5, 0 },
		{ 6, 2 },
		{ 3 }, 
		{ 4 },
		{ 0 },
		{ 2 },
		{ 9, 10 },
		{ 9, 10 },
		{ 0 },
		},
		
		{
		}, {
		}, {
		},
		
		// anims7
		{
		{ 0, 1 },
		{ 2, 3 },
		{ 4, 5 },
		{ 6 },
		{ 7 },
		{ 8 },
		{ 9 },
		{ 10 },
		{ 0 },
		},
		
		// anims8
		{
		{ 1 },
		{ 0 },
		{ 2 },
		{ 3 },
		{ 0 },
		},
		
	};
	
	public static final short count() { return Settings.active.entityCount; }
	/**
	 * An index at or past entityCount falls back to slot 0 instead of throwing.
	 */
	public static final Entity get(short i) { return (i < Settings.active.entityCount ) ? Settings.active.entities[i] : Settings.active.entities[0]; }
	
	public short index;
	public byte group;
	public byte animId;
	/**
	 * -1 means none; tick starts this animation once the current one ends.
	 */
	public byte queuedAnim = -1;
	public byte ticksPerFrame = 1;
	public byte frame;
	public byte tick;
	public byte moveIndex;
	public short x;
	public short y;
	/**
	 * -1 makes getDepth use y.
	 */
	public short depth = -1;
	public byte flags = 0x0;
	public Entity link;
	public int bits;
	
	public Entity() {
		// Takes slot entityCount in entities and advances the count, so get(index) returns this
		// entity.
		index = Settings.active.entityCount; Settings.active.entityCount++;
		Settings.active.entities[index] = this;
	}
	
	public final short getDepth() {
		return (depth == -1) ? y : depth;
	}
	
	public final boolean isVisible() {
		return (flags & 0x40) != 0;
	}
	
	public final boolean isDirty() {
		return (flags & 0x20) != 0;
	}
	
	public final void setVisible(boolean set) {
		if (set) flags |= 0x40; else flags &= ~0x40;
	}
	
	public final void setFrozen(boolean set) {
		// ~0x7F narrowed to a byte sets only bit 0x80, which makes flags negative; tick tests that
		// sign bit.
		if (set) flags |= ~0x7F; else flags &= 0x7F;
	}
	
	public final void setDirty(boolean set) {
		if (set) {
			flags |= 0x20;
			if (group == 0) GameScreen.redraw = true;
		}
		else flags &= ~0x20;
	}
	
	/**
	 * Example: with ticksPerFrame 3, frame advances on every third call; past the last entry it
	 * wraps to 0 or starts queuedAnim.
	 */
	public final void tick() {
		if ((flags & ~0x7F) != 0) return;
		tick++;
		if (tick == ticksPerFrame) {
			frame++;
			if (ANIMATIONS[group][animId].length > 1) setDirty(true);
			if (frame >= ANIMATIONS[group][animId].length) {
				if (queuedAnim == -1) frame = 0;
				else {
					setAnim(queuedAnim);
					queuedAnim = -1;
				}
			}
			tick = 0;
		}
	}
	
	public final short getTableFrame() {
		try {
			// Out-of-range indexes, as in an empty group, give 0.
			return ANIMATIONS[group][animId][frame];
		} catch (Exception e) { return 0x0; }
	}
	
	public final void reset() {
		depth = -1;
		setVisible(false);
		setFrozen(true);
		queuedAnim = -1;
		bits = 0;
	}
	
	public final void setAnim(byte anim) {
		animId = anim;
		frame = 0x0;
		tick = 0x0;
		setDirty(true);
	}

}
