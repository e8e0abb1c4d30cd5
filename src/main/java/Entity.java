public final class Entity {

	/**
	 * Indexed as [group][animId][frame]; each entry is the value getTableFrame returns. Groups 4
	 * to 6 hold no sequences.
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
	
	public static final short count() { return C.Z.H; }
	/**
	 * An index at or past C.Z.H falls back to slot 0 instead of throwing.
	 */
	public static final Entity get(short i) { return (i < C.Z.H ) ? C.Z.G[i] : C.Z.G[0]; }
	
	public short index;
	public byte group;
	public byte animId;
	public byte queuedAnim = -1;
	public byte ticksPerFrame = 1;
	public byte frame;
	public byte tick;
	public byte flagsUnused;
	public short extra;
	public short defaultFrame;
	public short frameOverride = -1;
	public byte flags = 0x0;
	public Entity link;
	public int counter;
	
	public Entity() {
		// Takes slot C.Z.H in C.Z.G and advances the count, so get(index) returns this entity.
		index = C.Z.H; C.Z.H++;
		C.Z.G[index] = this;
	}
	
	public final short getFrame() {
		return (frameOverride == -1) ? defaultFrame : frameOverride;
	}
	
	public final boolean isFlag40() {
		return (flags & 0x40) != 0;
	}
	
	public final boolean isFlag20() {
		return (flags & 0x20) != 0;
	}
	
	public final void setFlag40(boolean set) {
		if (set) flags |= 0x40; else flags &= ~0x40;
	}
	
	public final void setFlag80(boolean set) {
		// Assigning ~0x7F to a byte sets only bit 0x80. tick() does nothing while it is set, so
		// reset() freezes the animation.
		if (set) flags |= ~0x7F; else flags &= 0x7F;
	}
	
	public final void setFlag20(boolean set) {
		if (set) {
			flags |= 0x20;
			if (group == 0) I.D = true;
		}
		else flags &= ~0x20;
	}
	
	/**
	 * Advances one frame every ticksPerFrame calls. At the end of a sequence it loops to frame 0
	 * or switches to the queued animation. Example: with ticksPerFrame 3, each frame of { 0, 1, 2,
	 * 1 } lasts 3 calls.
	 */
	public final void tick() {
		if ((flags & ~0x7F) != 0) return;
		tick++;
		if (tick == ticksPerFrame) {
			frame++;
			if (ANIMATIONS[group][animId].length > 1) setFlag20(true);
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
		// Out-of-range indices, such as any animId in an empty group, yield 0.
		try {
			return ANIMATIONS[group][animId][frame];
		} catch (Exception e) { return 0x0; }
	}
	
	public final void reset() {
		frameOverride = -1;
		setFlag40(false);
		setFlag80(true);
		queuedAnim = -1;
		counter = 0;
	}
	
	public final void setAnim(byte anim) {
		animId = anim;
		frame = 0x0;
		tick = 0x0;
		setFlag20(true);
	}

}
