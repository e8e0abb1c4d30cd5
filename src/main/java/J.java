public final class J {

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
	
	public static final short I() { return Settings.active.entityCount; }
	/**
	 * An index at or past Settings.active.entityCount falls back to slot 0 instead of throwing.
	 */
	public static final J I(short i) { return (i < Settings.active.entityCount ) ? Settings.active.entities[i] : Settings.active.entities[0]; }
	
	public short Z;
	public byte C_2;
	public byte B;
	public byte D = -1;
	public byte F = 1;
	public byte frame;
	public byte tick;
	public byte A;
	public short E;
	public short G;
	public short H = -1;
	public byte flags = 0x0;
	public J I_2;
	public int L;
	
	public J() {
		// Takes slot Settings.active.entityCount in Settings.active.entities and advances the count, so get(index) returns this entity.
		Z = Settings.active.entityCount; Settings.active.entityCount++;
		Settings.active.entities[Z] = this;
	}
	
	public final short Z() {
		return (H == -1) ? G : H;
	}
	
	public final boolean C() {
		return (flags & 0x40) != 0;
	}
	
	public final boolean B() {
		return (flags & 0x20) != 0;
	}
	
	public final void I(boolean set) {
		if (set) flags |= 0x40; else flags &= ~0x40;
	}
	
	public final void Z(boolean set) {
		// Assigning ~0x7F to a byte sets only bit 0x80. tick() does nothing while it is set, so
		// reset() freezes the animation.
		if (set) flags |= ~0x7F; else flags &= 0x7F;
	}
	
	public final void C(boolean set) {
		if (set) {
			flags |= 0x20;
			if (C_2 == 0) GameScreen.redraw = true;
		}
		else flags &= ~0x20;
	}
	
	/**
	 * Advances one frame every ticksPerFrame calls. At the end of a sequence it loops to frame 0
	 * or switches to the queued animation. Example: with ticksPerFrame 3, each frame of { 0, 1, 2,
	 * 1 } lasts 3 calls.
	 */
	public final void D() {
		if ((flags & ~0x7F) != 0) return;
		tick++;
		if (tick == F) {
			frame++;
			if (ANIMATIONS[C_2][B].length > 1) C(true);
			if (frame >= ANIMATIONS[C_2][B].length) {
				if (D == -1) frame = 0;
				else {
					I(D);
					D = -1;
				}
			}
			tick = 0;
		}
	}
	
	public final short F() {
		// Out-of-range indices, such as any animId in an empty group, yield 0.
		try {
			return ANIMATIONS[C_2][B][frame];
		} catch (Exception e) { return 0x0; }
	}
	
	public final void J() {
		H = -1;
		I(false);
		Z(true);
		D = -1;
		L = 0;
	}
	
	public final void I(byte anim) {
		B = anim;
		frame = 0x0;
		tick = 0x0;
		C(true);
	}

}
