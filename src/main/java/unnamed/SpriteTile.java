/*
 * Loads a sprite set from two numbered resources and draws it in three layers: tiles are
 * rectangles of pixels, groups are lists of placed and oriented tiles, and frames are lists of
 * placed and oriented groups. Format 0 tiles are cut from one sheet image, while format 1 tiles
 * are bit-packed or run-length palette indices decoded into ARGB, either at draw time or into a
 * per-palette frame cache built at load. drawEntry turns a frame entry into a group, drawGroup
 * combines orientations and mirrors each piece's offset, and drawAt paints through the shared
 * static canvas, grows a bounding box, or paints a fixed overlay, as the static drawMode selects.
 * setCanvas must be called before anything is painted, and render switches drawMode for a while to
 * measure a group.
 */
package unnamed;

public final class SpriteTile implements Display {
    
    
    
    /**
     * Sets the canvas that every SpriteTile instance paints to; the field is static, so all sprite
     * sets share one target.
     */
    static void setCanvas(Canvas canvas) { 
        SpriteTile.canvas = canvas;
    }

    private static Canvas canvas;
    
    /**
     * Selects what drawAt does with each piece: 0 paints it, 1 adds its rectangle to the bounds in
     * scratchPixels, 2 paints overlayPixels instead; any other value makes drawAt do nothing.
     */
    static int drawMode;
    
    /**
     * Holds the same array object as Game.baseBounds, so the bounds that render builds are written
     * into that array too; render returns this shared array, and the next render call overwrites
     * it.
     */
    private static int[] scratchPixels = Game.baseBounds;
    
    /**
     * Translates this class's three-bit orientation code (1 mirrors horizontally, 2 vertically, 4
     * swaps the axes) into the transform value passed to canvas.drawRegion; for example, code 1
     * becomes 2 and code 4 becomes 5.
     */
    private static int[] orientationOrder = { 0, 2, 1, 3, 5, 7, 4, 6, };

    

    /**
     * 0 means tiles are cut from the sheet image at xOffsets/yOffsets; 1 means tiles are decoded
     * from pixelData through palettes.
     */
    private int format;
    
    /**
     * Number of tiles; widths, heights, the offset arrays and rowOffsets are indexed by tile, and
     * rowOffsets has one extra slot at the end.
     */
    int tileCount;
    private short[] xOffsets;
    private short[] yOffsets;
    private byte[] widths;
    private byte[] heights;
    /**
     * groupStarts holds groupCount + 1 prefix sums, so group g owns pieces groupStarts[g] up to
     * but not including groupStarts[g + 1].
     */
    private int groupCount;
    private short[] groupStarts;
    
    /**
     * Per-piece arrays: position relative to the group origin, tile index, and a flags byte whose
     * low three bits are the piece's own orientation.
     */
    private int pixelCount;
    private short[] pixelX;
    private short[] pixelY;
    private short[] pixelIndices;
    private byte[] pixelFlags;
    /**
     * frameStarts uses the same prefix-sum layout over the entry arrays, so frame f owns entries
     * frameStarts[f] to frameStarts[f + 1] - 1.
     */
    private int frameCount;
    private short[] frameStarts;
    /**
     * Per-entry arrays: signed byte offsets, group index, a flags byte read back by getEntryFlags,
     * and a byte whose low three bits are the entry's orientation.
     */
    private int entryCount;
    private byte[] entryX;
    private byte[] entryY;
    private short[] entryGroups;
    private byte[] entryFlags;
    private byte[] entryOrientations;
    
    
    /**
     * Palette index for format 1 (frameCache row and decodePixels palette) or sheet index for
     * format 0; frames holds a single sheet, so for format 0 only 0 is in range.
     */
    private int frame;
    private SpriteFrame[] frames;
    /**
     * frameCache[palette][tile] holds prebuilt images; when the row or slot is null, drawAt
     * decodes the tile on every call instead.
     */
    private SpriteFrame[][] frameCache;
    private int pixelFormat;
    /**
     * rowOffsets[t] is where tile t starts in pixelData, and rowOffsets[t + 1] is where it ends.
     */
    private int[] rowOffsets;
    private byte[] pixelData;
    private int paletteCount;
    private int[][] palettes;

    /**
     * Picks the resource pair, enables the kind 1 and kind 16 substitutions in drawAt, and selects
     * the kind 9 frame setup.
     */
    private int kind;



    SpriteTile() {
    }

    /**
     * Kind k reads resource 11 + 2k for the layout and 11 + 2k + 1 for the pixels, so kind 3 uses
     * 17 and 18; both readers swallow errors and leave whatever fields were filled before the
     * failure.
     */
    SpriteTile(int kind) {
        this.kind = kind;
        readPrimaryData(11 + (kind << 1));
        readSecondaryData(11 + (kind << 1) + 1);
        // Prebuilds the frame cache only for kinds past the end of Game.kindFlags or whose flag
        // has bit 1 set, and only when tiles are not cut from a sheet; every other set decodes its
        // tiles at draw time.
        if (kind >= Game.kindFlags.length || (Game.kindFlags[kind] & 1) != 0) {
            SpriteTile tile;
            if ((tile = this).format != 0) {
                
                // Kind 9 builds tiles 0 to 2 separately for each palette and shares the rest from
                // palette 0; every other kind builds each tile for each palette.
                switch (tile.kind) {
                    case 9:
                        tile.setupFrames(3);
                        break;
                    
                    default:
                        tile.setupFrames(0);
                        
                    
                }
            }
        }
    }

    /**
     * Drops the references to all loaded arrays and caches; counts such as tileCount and
     * groupCount keep their values.
     */
    final void clearArrays() {
        this.xOffsets = null;
        this.yOffsets = null;
        this.widths = null;
        this.heights = null;
        this.groupStarts = null;
        this.pixelX = null;
        this.pixelY = null;
        this.pixelIndices = null;
        this.pixelFlags = null;
        this.frameStarts = null;
        this.entryX = null;
        this.entryY = null;
        this.entryGroups = null;
        this.entryFlags = null;
        this.entryOrientations = null;
        this.frames = null;
        this.frameCache = null;
        this.rowOffsets = null;
        this.pixelData = null;
        this.palettes = null;
    }

    /**
     * Reads the layout resource in a fixed order: header, tile sizes, group sizes, pieces, frame
     * sizes, then entries. Any exception ends the read silently and leaves the later arrays null.
     */
    private void readPrimaryData(int resourceId) {
        try {
            ByteReader stream = new ByteReader(resourceId);
            this.format = stream.read() & 0xff;
            this.tileCount = stream.readValue() & 0xffff;
            // Only format 0 stores where each tile sits in the sheet, as unsigned 16-bit
            // coordinates.
            if (this.format == 0) {
                this.xOffsets = Game.readShorts(stream, this.tileCount, (short[]) null, 0);
                this.yOffsets = Game.readShorts(stream, this.tileCount, (short[]) null, 0);
            }
            this.widths = new byte[this.tileCount];
            this.heights = new byte[this.tileCount];
            stream.read(this.widths, 0, this.tileCount);
            stream.read(this.heights, 0, this.tileCount);
            // Each group size arrives as one unsigned byte and is summed into start indices, so
            // sizes 3, 0, 2 give groupStarts 0, 3, 3, 5, and a group holds at most 255 pieces.
            this.groupCount = stream.readValue() & 0xffff;
            this.groupStarts = new short[this.groupCount + 1];
            this.groupStarts[0] = 0;
            int sum = 0;
            for (int g = 1; g <= this.groupCount; g++) {
                sum += stream.read() & 0xff;
                this.groupStarts[g] = (short) sum;
            }

            this.pixelCount = stream.readValue() & 0xffff;
            this.pixelX = Game.readShorts(stream, this.pixelCount, (short[]) null, 0);
            this.pixelY = Game.readShorts(stream, this.pixelCount, (short[]) null, 0);
            this.pixelIndices = new short[this.pixelCount];
            this.pixelFlags = new byte[this.pixelCount];
            for (int idx = 0; idx < this.pixelCount; idx++) {
                this.pixelIndices[idx] = (short) (stream.read() & 0xff);
            }
            stream.read(this.pixelFlags, 0, this.pixelCount);
            // Tile indices are stored as one byte; bits 0x10, 0x40 and 0x80 of the flags byte,
            // shifted left by two, add 64, 256 and 512, so index byte 5 with flags 0x40 names tile
            // 261.
            for (int idx = 0; idx < this.pixelCount; idx++) {
                int extraPixel = this.pixelFlags[idx] & 0xd0;
                this.pixelIndices[idx] = (short) (this.pixelIndices[idx] + (extraPixel << 2));
            }
            // Frame sizes are one byte per frame, summed into start indices like the group sizes.
            this.frameCount = stream.readValue() & 0xffff;
            this.frameStarts = new short[this.frameCount + 1];
            this.frameStarts[0] = 0;
            int frameSum = 0;
            for (int fi = 1; fi <= this.frameCount; fi++) {
                frameSum += stream.read() & 0xff;
                this.frameStarts[fi] = (short) frameSum;
            }
            // Entry arrays are read column by column, each holding entryCount values.
            this.entryCount = stream.readValue() & 0xffff;
            this.entryX = new byte[this.entryCount];
            this.entryY = new byte[this.entryCount];
            this.entryGroups = new short[this.entryCount];
            this.entryFlags = new byte[this.entryCount];
            this.entryOrientations = new byte[this.entryCount];
            stream.read(this.entryX, 0, this.entryCount);
            stream.read(this.entryY, 0, this.entryCount);
            for (int ei = 0; ei < this.entryCount; ei++) {
                this.entryGroups[ei] = (short) (stream.read() & 0xff);
            }
            stream.read(this.entryFlags, 0, this.entryCount);
            stream.read(this.entryOrientations, 0, this.entryCount);
            for (int ei = 0; ei < this.entryCount; ei++) {
                // Same widening for entry groups, taken from the orientation byte whose low three
                // bits drawEntry uses as the orientation.
                int extraGroup = this.entryOrientations[ei] & 0xd0;
                this.entryGroups[ei] = (short) (this.entryGroups[ei] + (extraGroup << 2));
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * For format 1 this reads the pixel-format code, palette encoding, palette count and colours
     * per palette, then every palette, then the per-tile data lengths and the packed data itself;
     * for any other format the whole resource is loaded as one sheet image into frames[0]. Errors
     * are swallowed as in readPrimaryData.
     */
    private void readSecondaryData(int resourceId) {
        try {
            if (this.format == 1) {
                ByteReader stream = new ByteReader(resourceId);
                this.pixelFormat = stream.read() & 0xff;
                int encoding = stream.read() & 0xff;
                int count = stream.read() & 0xff;
                this.paletteCount = count;
                int colorsPerPalette = stream.read() & 0xff;
                this.palettes = new int[count][];
                for (int p = 0; p < count; p++) {
                    this.palettes[p] = new int[colorsPerPalette];
                    // Encoding 5 stores 16-bit colours and 129 stores 32-bit ARGB values used as
                    // they are; any other encoding leaves the palette all zero.
                    switch (encoding) {
                        case 5: {
                            // RGB565 colors; magenta is the transparent key
                            short[] shorts = Game.readShorts(stream, colorsPerPalette, (short[]) null, 0);
                            for (int c = 0; c < colorsPerPalette; c++) {
                                short pixel;
                                int argb;
                                if (((pixel = shorts[c]) & 0xffff) == 63519) {
                                    // The key colour gets alpha 0, so the bit-packed decoder,
                                    // which writes only values with the top bit set, leaves those
                                    // pixels at 0.
                                    argb = 0xff00ff;
                                } else {
                                    // Each channel is shifted to the top of its byte and made
                                    // opaque, so 16-bit white 0xFFFF becomes 0xFFF8FCF8 because
                                    // the low bits stay zero.
                                    int r = (pixel & 0xf800) << 8;
                                    int g = (pixel & 0x7e0) << 5;
                                    int b = (pixel & 0x1f) << 3;
                                    argb = 0xff000000 | r | g | b;
                                }
                                this.palettes[p][c] = argb;
                            }
                            break;
                        }
                        case 129:
                            for (int c = 0; c < colorsPerPalette; c++) {
                                this.palettes[p][c] = stream.readIntValue();
                            }
                    }
                }
                // Tile data lengths are 16-bit values summed into start offsets, and the total
                // goes in the extra last slot and sizes pixelData; lengths 10 and 4 give 0, 10,
                // 14.
                this.rowOffsets = new int[this.tileCount + 1];
                int offset = 0;
                for (int t = 0; t < this.tileCount; t++) {
                    this.rowOffsets[t] = offset;
                    offset += stream.readValue() & 0xffff;
                }
                this.rowOffsets[this.tileCount] = offset;
                this.pixelData = new byte[offset];
                stream.read(this.pixelData, 0, offset);
                stream.close();
            } else {
                this.frames = new SpriteFrame[1];
                this.frames[0] = ByteReader.loadFrame(resourceId);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    final void setFrame(int i) {
        this.frame = i;
    }

    /**
     * Combines an orientation with extra flags. Without the axis-swap bit the two are XORed, so 1
     * with flags 3 gives 2. With the swap bit, a horizontal flag toggles bit 2 and a vertical flag
     * toggles bit 1, because the swap moves each mirror onto the other axis; a swap flag XORs with
     * 7, so 4 with flags 4 gives 3 and 4 with flags 1 gives 6.
     */
    private static int transformOrientation(int orientation, int flags) {
        if ((orientation & 4) == 0) {
            return orientation ^ flags;
        }
        if ((flags & 1) != 0) {
            orientation ^= 2;
        }
        if ((flags & 2) != 0) {
            orientation ^= 1;
        }
        if ((flags & 4) != 0) {
            orientation ^= 7;
        }
        return orientation;
    }

    /**
     * Takes the frame index, the entry index within that frame, the origin, and extra orientation
     * flags. The entry's offsets are added to the origin and its orientation is combined with the
     * flags before the group is drawn; entry index must be below getFrameSize(frame).
     */
    final void drawEntry(int i, int i2, int i3, int i4, int i5) {
        int entry = this.frameStarts[i] + i2;
        drawGroup(this.entryGroups[entry] & 0xffff, i3 + this.entryX[entry], i4 + this.entryY[entry],
                transformOrientation(this.entryOrientations[entry] & 7, i5));
    }

    /**
     * Draws every piece of group i around origin (i2, i3) under orientation i4, combining each
     * piece's own orientation with i4 and moving its offset to match.
     */
    final void drawGroup(int i, int i2, int i3, int i4) {
        int count = this.groupStarts[i + 1] - this.groupStarts[i];
        for (int k = 0; k < count; k++) {
            int offset = k;
            SpriteTile tile;
            int idx = (tile = this).groupStarts[i] + offset;
            int xo = tile.pixelX[idx];
            int yo = tile.pixelY[idx];
            int pixelIndex = tile.pixelIndices[idx] & 0xffff;
            int orient = tile.pixelFlags[idx] & 7;
            // With orientation 0, offsets and piece orientations pass through unchanged.
            if ((i4 & 7) != 0) {
                int width;
                int height;
                // A piece with its own axis swap covers heights by widths on screen, so the mirror
                // math uses the swapped size.
                if ((orient & 4) == 0) {
                    width = tile.widths[pixelIndex] & 0xff;
                    height = tile.heights[pixelIndex] & 0xff;
                } else {
                    width = tile.heights[pixelIndex] & 0xff;
                    height = tile.widths[pixelIndex] & 0xff;
                }
                // A mirror keeps the piece at the same distance from the origin: a piece at x 3
                // that is 10 wide spans 3 to 13, and after the flip it spans -13 to -3.
                if ((i4 & 1) != 0) {
                    xo = -xo - width;
                }
                if ((i4 & 2) != 0) {
                    yo = -yo - height;
                }
                // The swap runs after both mirrors, so it acts on the already mirrored offsets; a
                // piece at (3, 5) with height 4 moves to (-9, 3).
                if ((i4 & 4) != 0) {
                    int swap = xo;
                    xo = -yo - height;
                    yo = swap;
                }
                orient = transformOrientation(orient, i4);
            }
            tile.drawAt(pixelIndex, i2 + xo, i3 + yo, orient);
        }
    }



    /**
     * Handles one tile placed at (x, y) with orientation flags, doing what drawMode selects.
     */
    final void drawAt(int pixel, int x, int y, int flags) {
        if (drawMode == 0) {
            SpriteFrame frameObj = null;
            int srcX = 0;
            int srcY = 0;
            int w = this.widths[pixel] & 0xff;
            int hgt = this.heights[pixel] & 0xff;
            // Sheet-based sets need frames[frame]; without it mode 0 draws nothing.
            if (this.format == 0) {
                if (this.frames == null) {
                    return;
                }
                frameObj = this.frames[this.frame];
                srcX = this.xOffsets[pixel] & 0xffff;
                srcY = this.yOffsets[pixel] & 0xffff;
            } else {
                // Format 1 uses the cached image for the current palette when present. Otherwise
                // it decodes the tile now, already oriented, and draws raw ARGB with width and
                // height swapped for axis-swapped orientations. That path returns before the
                // kind-specific substitutions below.
                if (this.frameCache != null && this.frameCache[this.frame] != null) {
                    frameObj = this.frameCache[this.frame][pixel];
                }
                if (frameObj == null) {
                    int[] buf = decodePixels(pixel, flags, this.frame);
                    if ((flags & 4) == 0) {
                        canvas.drawRgb(buf, w, x, y, w, hgt);
                        return;
                    }
                    canvas.drawRgb(buf, hgt, x, y, hgt, w);
                    return;
                }
            }
            // In kind 1, some tile indices are replaced by pieces from other sprite sets, chosen
            // through the Unit helpers and the static selectedIndex and targetId.
            if (this.kind == 1) {
                if (Unit.isRangedKind(pixel)) {
                    int index = pixel;
                    int slot;
                    // The slot is index - 11 + 4 * selectedIndex, so index 12 with selectedIndex 2
                    // draws group 9 of Game.spriteTiles[4]. With no selection nothing is drawn.
                    if ((slot = selectedIndex != -1 && Unit.isRangedKind(index)
                            ? 0 + (index - 11) + (selectedIndex << 2) : -1) >= 0) {
                        Game.spriteTiles[4].drawGroup(slot, x, y, flags);
                    }
                    return;
                }
                if (Unit.isDirectionValid(pixel)) {
                    int index;
                    if ((index = Unit.getFrameIndex(pixel, targetId)) >= 0) {
                        int extraX = 0;
                        int extraY = 0;
                        // Frame indices 92 to 94 get an extra offset of 8 down and 10 to the left,
                        // or 10 to the right when mirrored horizontally.
                        if (index >= 92 && index < 95) {
                            extraX = -10;
                            if ((flags & 1) != 0) {
                                extraX = 10;
                            }
                            extraY = 8;
                        }
                        Game.spriteTiles[2].drawGroup(index, x + extraX, y + extraY, flags);
                    }
                    return;
                }
                // Tiles 329-331 animate entries 27-29 of Game.spriteTiles[5] over three values of
                // Game.frameCount, and 328 uses entry 26 over two. Orientation 0 is passed only
                // when flags is exactly 1.
                if (pixel >= 329 && pixel <= 331) {
                    Game.spriteTiles[5].drawEntry(pixel + 27 - 329, (Game.frameCount) % 3, x, y, flags == 1 ? 0 : 1);
                    return;
                }
                if (pixel == 328) {
                    Game.spriteTiles[5].drawEntry(26, (Game.frameCount) % 2, x, y, 0);
                    return;
                }
            }
            // Kind 16 tile 53 is drawn through Game.drawSprite instead, after SpriteFactory is
            // pointed at the same canvas.
            if (this.kind == 16 && pixel == 53) {
                SpriteFactory.setCanvas(canvas);
                Game.drawSprite(53 + 328, x, y, 0);
                return;
            }
            // drawRegion copies the w by hgt rectangle at (srcX, srcY); for cached images these
            // stay 0, so the whole image is used.
            if (frameObj != null) {
                canvas.drawRegion(frameObj, srcX, srcY, w, hgt, orientationOrder[flags], x, y, 20);
            }
            return;
        }
        // Mode 2 paints the same 64 by 64 overlay at every piece position, whatever the tile; with
        // no overlay set, nothing is drawn.
        if (drawMode == 2) {
            if (overlayPixels != null) {
                canvas.drawRgb(overlayPixels, 64, x, y, 64, 64);
                return;
            }
        } else if (drawMode == 1) {
            // Mode 1 draws nothing: it takes the tile's on-screen size, swapped for axis-swapped
            // orientations, and merges that rectangle into the bounds in scratchPixels.
            int srcX = this.widths[pixel] & 0xff;
            int srcY = this.heights[pixel] & 0xff;
            if ((flags & 4) != 0) {
                int tmp = srcX;
                srcX = srcY;
                srcY = tmp;
            }
            // In kind 1, a piece is left out of the bounds while Game.activeTarget is set and
            // Unit.getFrameIndex gives an index, or when it is a ranged index while a selection is
            // set.
            if (kind == 1) {
                if (Game.activeTarget != null && Unit.getFrameIndex(pixel, targetId) >= 0) {
                    return;
                }
                if (Unit.isRangedKind(pixel) && selectedIndex >= 0) {
                    return;
                }
            }
            Game.unionRect(scratchPixels, scratchPixels, Game.setRect(Game.clipRect, x, y, srcX, srcY));
        }
    }

    /**
     * With count > 0, tiles below count get their own image for each palette, and the rest are
     * built for palette 0 and shared; count 0 builds every tile for every palette.
     */
    private void setupFrames(int count) {
        if (count > 0) {
            cacheFrames(0, count - 1, -1, false, false);
            cacheFrames(count, -1, 0, true, true);
        } else {
            cacheFrames(0, -1, -1, false, true);
        }
    }

    /**
     * Decodes tiles startIdx to endIdx (-1 meaning the last tile) with orientation 0 into images
     * stored in frameCache. frameIdx picks one palette, or every palette when -1; rows are created
     * on first use, and existing rows are kept.
     */
    private void cacheFrames(int startIdx, int endIdx, int frameIdx, boolean copy, boolean extra) {
        if (this.frameCache == null) {
            this.frameCache = new SpriteFrame[this.paletteCount][];
        }
        if (endIdx == -1) {
            endIdx = this.tileCount - 1;
        }
        int from = frameIdx;
        int to = frameIdx + 1;
        if (frameIdx == -1) {
            from = 0;
            to = this.paletteCount;
        }
        for (; from < to; from++) {
            if (this.frameCache[from] == null) {
                this.frameCache[from] = new SpriteFrame[this.tileCount];
            }
            for (int t = startIdx; t <= endIdx; t++) {
                SpriteFrame[] cacheRow = this.frameCache[from];
                int fi = from;
                int ti = t;
                SpriteTile tile;
                cacheRow[t] = SpriteFactory.createFrame(decodePixels(ti, 0, fi), (tile = this).widths[ti] & 0xff,
                        tile.heights[ti] & 0xff, 256);
            }
        }
        // other palettes share the frames built for the given one
        if (copy && frameIdx != -1) {
            // The same image objects are stored under each palette, so every palette shows
            // frameIdx's colours for these tiles.
            int count = this.paletteCount;
            int src = frameIdx;
            int last = endIdx;
            int first = startIdx;
            SpriteTile tile;
            for (int f = 0; f < count; f++) {
                if (f != src) {
                    if ((tile = this).frameCache[f] == null) {
                        tile.frameCache[f] = new SpriteFrame[tile.tileCount];
                    }
                    for (int t = first; t <= last; t++) {
                        tile.frameCache[f][t] = tile.frameCache[src][t];
                    }
                }
            }
        }
    }

    /**
     * Set by each decodePixels call to its output width and height, which then bound the copy.
     */
    private static int clipWidth;
    private static int clipHeight;

    // Decodes one tile into ARGB pixels in the given orientation. Formats 17-24 hold
    // bit-packed palette indices of 1-8 bits; 50 and 51 are run-length encoded.
    final int[] decodePixels(int pixel, int flags, int frameIndex) {
        int srcW = this.widths[pixel] & 0xff;
        int srcH = this.heights[pixel] & 0xff;
        int[] palette = this.palettes[frameIndex];
        // The output has one int per source pixel; for axis-swapped orientations it is read as
        // srcH wide and srcW tall, and any entry not written stays 0.
        int[] out = new int[srcW * srcH];
        int outW = srcW;
        int outH = srcH;
        if ((flags & 4) != 0) {
            outW = srcH;
            outH = srcW;
        }
        clipWidth = outW;
        clipHeight = outH;
        byte[] pixelBytes = this.pixelData;
        int dataStart = this.rowOffsets[pixel];
        int orient = flags;
        int stride = outW;
        int[] outBuf = out;
        int copyH = srcH;
        int copyW = srcW;
        int dataPos = dataStart;
        byte[] data = pixelBytes;
        int[] paletteBuf = palette;
        // The copy starts at the origin, and because the limits equal the output size it spans the
        // whole tile, so start and skip below come out 0 for every orientation.
        int startX = Math.max(0, 0);
        int startY = Math.max(0, 0);
        int limitW;
        int limitH;
        if ((orient & 4) != 0) {
            limitW = copyH;
            limitH = copyW;
        } else {
            limitW = copyW;
            limitH = copyH;
        }
        int endX = Math.min(clipWidth, limitW);
        int endY = Math.min(clipHeight, limitH);
        int spanW = endX - startX;
        int spanH = endY - startY;
        // A zero width or height returns an empty array.
        if (spanW > 0 && spanH > 0) {
            int start = 0;
            int skip = 0;
            int rowCount = 0;
            int dst = 0;
            int dstStep = 0;
            int dstRowStep = 0;
            // Source pixels are always read in row order; each case sets where the first one lands
            // (dst), the step between pixels of a source row (dstStep) and the jump to the next
            // row (dstRowStep).
            switch (orient) {
                case 0:
                    dst = startY * stride + startX;
                    dstStep = 1;
                    dstRowStep = stride - spanW;
                    start = startY * copyW + startX;
                    skip = copyW - spanW;
                    rowCount = spanH;
                    break;
                // Rows are written right to left; after a row, dst sits one left of the row start,
                // and adding stride + spanW reaches the last pixel of the next row.
                case 1:
                    dst = startY * stride + startX + spanW - 1;
                    dstStep = -1;
                    dstRowStep = stride + spanW;
                    start = startY * copyW + copyW - startX - spanW;
                    skip = copyW - spanW;
                    rowCount = spanH;
                    break;
                // Rows are written bottom up; after a row, dst sits at the row end, and -stride -
                // spanW moves back to the start of the row above.
                case 2:
                    dst = (startY + spanH - 1) * stride + startX;
                    dstStep = 1;
                    dstRowStep = -stride - spanW;
                    start = (copyH - startY - spanH) * copyW + startX;
                    skip = copyW - spanW;
                    rowCount = spanH;
                    break;
                case 3:
                    dst = (startY + spanH - 1) * stride + startX + spanW - 1;
                    dstStep = -1;
                    dstRowStep = -stride + spanW;
                    start = (copyH - startY - spanH) * copyW + copyW - startX - spanW;
                    skip = copyW - spanW;
                    rowCount = spanH;
                    break;
                // Each source row becomes a column written top to bottom, starting at the
                // rightmost column and moving one column left per row; a source 3 wide and 2 tall
                // becomes 2 wide and 3 tall, with source row 0 in column 1.
                case 4:
                    dst = startY * stride + startX + spanW - 1;
                    dstStep = stride;
                    dstRowStep = -spanH * stride - 1;
                    start = (copyH - startX - spanW) * copyW + startY;
                    skip = copyW - spanH;
                    rowCount = spanW;
                    break;
                case 5:
                    dst = (startY + spanH - 1) * stride + startX + spanW - 1;
                    dstStep = -stride;
                    dstRowStep = spanH * stride - 1;
                    start = (copyH - startX - spanW) * copyW + copyW - startY - spanH;
                    skip = copyW - spanH;
                    rowCount = spanW;
                    break;
                // Plain transpose: source row r becomes output column r, top to bottom.
                case 6:
                    dst = startY * stride + startX;
                    dstStep = stride;
                    dstRowStep = -spanH * stride + 1;
                    start = startX * copyW + startY;
                    skip = copyW - spanH;
                    rowCount = spanW;
                    break;
                case 7:
                    dst = (startY + spanH - 1) * stride + startX;
                    dstStep = -stride;
                    dstRowStep = spanH * stride + 1;
                    start = startX * copyW + copyW - startY - spanH;
                    skip = copyW - spanH;
                    rowCount = spanW;
            }
            // runLen is the number of source pixels copied per row, here the full source width.
            int runLen = copyW - skip;
            switch (pixelFormat) {
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24: {
                    int bits;
                    // Format 16 + n packs n bits per palette index, so 20 means 4-bit indices with
                    // mask 15; bitOffset locates the first index inside this tile's data.
                    int mask = (1 << (bits = pixelFormat - 17 + 1)) - 1;
                    int bitOffset = start * bits;
                    int bytePos = dataPos + (bitOffset >> 3);
                    int shift = 8 - (bitOffset & 7);
                    int acc = data[bytePos++] << shift - bits;
                    int row = 0;
                    while (true) {
                        int col = 0;
                        while (col < runLen) {
                            // When the accumulator runs out of unread bits, the next byte is
                            // shifted in below them.
                            if ((shift -= bits) < 0) {
                                shift += 8;
                                acc = acc << 8 | data[bytePos++] & 0xff;
                            }
                            int value;
                            // Only palette entries with the top bit set, meaning alpha of at least
                            // 0x80, are written; other pixels stay 0.
                            if ((value = paletteBuf[acc >> shift & mask]) < 0) {
                                outBuf[dst] = value;
                            }
                            col++;
                            dst += dstStep;
                        }
                        if (++row >= rowCount) {
                            break;
                        }
                        dst += dstRowStep;
                        // Between rows, the bits of skipped pixels are passed over, and when that
                        // crosses a byte the accumulator is reloaded at the new position.
                        if ((shift -= bits * skip) < 0) {
                            bytePos += Math.abs(shift) >> 3;
                            shift = -(Math.abs(shift) & 7) + 8;
                            acc = ((data[bytePos - 1] & 0xff) << 8 | data[bytePos++] & 0xff)
                                    << shift - bits;
                        }
                    }
                    break;
                }
                case 50: {
                    // a token with the high bit set repeats the next byte's color; otherwise the token is the color
                    int rowSkip = skip;
                    // Consumes start pixels of the stream without drawing them; a run that crosses
                    // that point is carried in pending as its remaining length minus one. With
                    // start 0 nothing is consumed.
                    int remaining = start;
                    int rowsLeft = rowCount;
                    int step = dstStep;
                    int rowStep = dstRowStep;
                    int dstPos = dst;
                    int[] dstArr = outBuf;
                    int run = runLen;
                    int pos = dataPos;
                    byte[] src = data;
                    int[] pal = paletteBuf;
                    int color = 0;
                    int pending = -1;
                    int cnt;
                    while (remaining > 0) {
                        int token;
                        if (((token = src[pos++] & 0xff) & 0x80) != 0) {
                            color = src[pos++] & 0xff;
                            int len;
                            if ((cnt = (len = token & 0x7f) + 1) > remaining) {
                                pending = len - remaining;
                                remaining = 0;
                                continue;
                            }
                            pending = -1;
                            remaining -= cnt;
                        } else {
                            pending = -1;
                            remaining--;
                        }
                    }
                    int rowIdx = 0;
                    while (true) {
                        int rest = run;
                        // A run left over from the previous row fills the start of this row first;
                        // if it is longer than the row, the rest carries on to the next row.
                        if (pending >= 0) {
                            if ((cnt = pending + 1) > run) {
                                pending -= run;
                                cnt = run;
                                rest = 0;
                            } else {
                                rest = run - cnt;
                                pending = -1;
                            }
                            int fill = pal[color];
                            while (cnt > 0) {
                                dstArr[dstPos] = fill;
                                cnt--;
                                dstPos += step;
                            }
                        }
                        while (rest > 0) {
                            int token;
                            if (((token = src[pos++] & 0xff) & 0x80) != 0) {
                                color = src[pos++] & 0xff;
                                int len;
                                // A run longer than what is left of the row is cut, and the
                                // leftover carries into pending: bytes 0x83 then 7 with 3 pixels
                                // left draw pal[7] three times and leave one for the next row.
                                if ((cnt = (len = token & 0x7f) + 1) > rest) {
                                    pending = len - rest;
                                    cnt = rest;
                                    rest = 0;
                                } else {
                                    rest -= cnt;
                                    pending = -1;
                                }
                                int fill = pal[color];
                                while (cnt > 0) {
                                    dstArr[dstPos] = fill;
                                    cnt--;
                                    dstPos += step;
                                }
                            } else {
                                // A literal index is written without the transparency test used by
                                // the bit-packed formats.
                                dstArr[dstPos] = pal[token];
                                dstPos += step;
                                pending = -1;
                                rest--;
                            }
                        }
                        if (++rowIdx >= rowsLeft) {
                            break;
                        }
                        dstPos += rowStep;
                        int toSkip;
                        // Pixels skipped between rows come first out of the carried run, then from
                        // the stream, again splitting a run that crosses the end of the skip.
                        if ((toSkip = rowSkip - (pending + 1)) <= 0) {
                            pending -= rowSkip;
                        } else {
                            do {
                                int token;
                                if (((token = src[pos++] & 0xff) & 0x80) != 0) {
                                    color = src[pos++] & 0xff;
                                    int len;
                                    if ((cnt = (len = token & 0x7f) + 1) > toSkip) {
                                        pending = len - toSkip;
                                        toSkip = 0;
                                    } else {
                                        pending = -1;
                                        toSkip -= cnt;
                                    }
                                } else {
                                    pending = -1;
                                    toSkip--;
                                }
                            } while (toSkip > 0);
                        }
                    }
                    break;
                }
                case 51:
                    // a token with the high bit set repeats one color; otherwise token + 1 raw indices follow
                    if (drawMode == 0) {
                        int rowSkip = skip;
                        int remaining = start;
                        int rowsLeft = rowCount;
                        int step = dstStep;
                        int rowStep = dstRowStep;
                        int dstPos = dst;
                        int[] dstArr = outBuf;
                        int run = runLen;
                        int pos = dataPos;
                        byte[] src = data;
                        int[] pal = paletteBuf;
                        int color = 0;
                        int pending = -1;
                        int raw = 0;
                        int cnt;
                        while (remaining > 0) {
                            int token;
                            if (((token = src[pos++] & 0xff) & 0x80) != 0) {
                                color = src[pos++] & 0xff;
                                int len;
                                if ((cnt = (len = token & 0x7f) + 1) > remaining) {
                                    pending = len - remaining;
                                    remaining = 0;
                                    continue;
                                }
                                pending = -1;
                                remaining -= cnt;
                            } else if ((cnt = token + 1) > remaining) {
                                pending = token - remaining;
                                pos += remaining;
                                remaining = 0;
                                raw = 1;
                            } else {
                                pending = -1;
                                remaining -= cnt;
                                pos += cnt;
                            }
                        }
                        int rowIdx = 0;
                        while (true) {
                            int rest = run;
                            if (pending >= 0) {
                                if ((cnt = pending + 1) > run) {
                                    pending -= run;
                                    cnt = run;
                                    rest = 0;
                                } else {
                                    rest = run - cnt;
                                    pending = -1;
                                }
                                // raw decides how the carried pixels are produced: by reading the
                                // following index bytes, or by repeating color.
                                if (raw != 0) {
                                    while (cnt > 0) {
                                        dstArr[dstPos] = pal[src[pos++] & 0xff];
                                        cnt--;
                                        dstPos += step;
                                    }
                                } else {
                                    int fill = pal[color];
                                    while (cnt > 0) {
                                        dstArr[dstPos] = fill;
                                        cnt--;
                                        dstPos += step;
                                    }
                                }
                            }
                            while (rest > 0) {
                                int token;
                                if (((token = src[pos++] & 0xff) & 0x80) != 0) {
                                    raw = 0;
                                    color = src[pos++] & 0xff;
                                    int len;
                                    if ((cnt = (len = token & 0x7f) + 1) > rest) {
                                        pending = len - rest;
                                        cnt = rest;
                                        rest = 0;
                                    } else {
                                        rest -= cnt;
                                        pending = -1;
                                    }
                                    int fill = pal[color];
                                    while (cnt > 0) {
                                        dstArr[dstPos] = fill;
                                        cnt--;
                                        dstPos += step;
                                    }
                                } else {
                                    // token + 1 literal indices follow the token; those past the
                                    // end of the row stay in the stream for the next row, tracked
                                    // by pending and raw.
                                    raw = 1;
                                    if ((cnt = token + 1) > rest) {
                                        pending = token - rest;
                                        cnt = rest;
                                        rest = 0;
                                    } else {
                                        rest -= cnt;
                                        pending = -1;
                                    }
                                    while (cnt > 0) {
                                        dstArr[dstPos] = pal[src[pos++] & 0xff];
                                        cnt--;
                                        dstPos += step;
                                    }
                                }
                            }
                            if (++rowIdx >= rowsLeft) {
                                break;
                            }
                            dstPos += rowStep;
                            int toSkip;
                            if ((toSkip = rowSkip - (pending + 1)) <= 0) {
                                pending -= rowSkip;
                            } else {
                                do {
                                    int skipToken;
                                    if (((skipToken = src[pos++] & 0xff) & 0x80) != 0) {
                                        color = src[pos++] & 0xff;
                                        skipToken &= 0x7f;
                                    }
                                    if ((cnt = skipToken + 1) > toSkip) {
                                        pending = skipToken - toSkip;
                                        toSkip = 0;
                                    } else {
                                        pending = -1;
                                        toSkip -= cnt;
                                    }
                                } while (toSkip > 0);
                            }
                        }
                    }
            }
        }
        return out;
    }

    static void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    /**
     * Measures group i under orientation i3 by running drawGroup in mode 1 from origin (0, 0),
     * after seeding scratchPixels through Game.setRect with 2^30, 2^30, -2^30, -2^30. The previous
     * mode is restored afterwards, and the array returned is the shared scratchPixels.
     */
    final int[] render(int i, int i2, int i3) {
        Game.setRect(scratchPixels, 1073741824, 1073741824, -1073741824, -1073741824);
        int savedMode = drawMode;
        drawMode = 1;
        drawGroup(i, 0, 0, i3);
        drawMode = savedMode;
        return scratchPixels;
    }

    /**
     * Static and shared by all sprite sets; -1 means no selection, and drawAt reads it only for
     * kind 1.
     */
    private static int selectedIndex = -1;
    /**
     * Passed to Unit.getFrameIndex for kind 1 tiles in both paint and measure modes.
     */
    static int targetId = -1;
    /**
     * 64 by 64 ARGB pixels painted at each piece position while drawMode is 2.
     */
    public static int[] overlayPixels;

    /**
     * Number of entries in frame i, taken from consecutive prefix sums.
     */
    final int getFrameSize(int i) {
        return this.frameStarts[i + 1] - this.frameStarts[i];
    }

    /**
     * Unsigned flags byte of one entry, addressed the same way as in drawEntry.
     */
    final int getEntryFlags(int frameIndex, int entryIndex) {
        return this.entryFlags[this.frameStarts[frameIndex] + entryIndex] & 0xff;
    }

    /**
     * Returns only the low 8 bits, so a group widened to 325 at load reads back as 69; drawEntry
     * uses the full value.
     */
    final int getEntryGroup(int frameIndex, int entryIndex) {
        return this.entryGroups[this.frameStarts[frameIndex] + entryIndex] & 0xff;
    }

    /**
     * Copies the tile of the group's first piece into buffer, width by height; other pieces and
     * all offsets are ignored. Format 0 copies from sheet 0 at the tile's sheet position; format 1
     * copies only a cached image for the current palette and otherwise leaves buffer untouched.
     */
    final void drawToBuffer(int[] buffer, int group, int width, int height) {
        short start = this.groupStarts[group];
        int pixel = this.pixelIndices[start] & 0xffff;
        if (this.format == 0) {
            int xo = this.xOffsets[pixel] & 0xffff;
            int yo = this.yOffsets[pixel] & 0xffff;
            this.frames[0].copyPixels(buffer, this.frames[0].getWidth(), xo, yo, width, height);
            return;
        }
        if (this.format == 1 && this.frameCache != null && this.frameCache[this.frame] != null
                && this.frameCache[this.frame][pixel] != null) {
            this.frameCache[this.frame][pixel].copyPixels(buffer, width, 0, 0, width, height);
        }
    }
}
