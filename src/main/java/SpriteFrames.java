/*
 * Holds one sprite sheet's frame data: load reads cell rectangles, per-frame part lists and part
 * records from a stream; resolveImages then binds the sheet and its mirrored copy from GameScreen;
 * drawFrame draws each part of a frame into GameScreen.screenGraphics, clipped to rows 0 to 175.
 * load must run before resolveImages, and drawFrame draws nothing until an image has been bound.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteFrames
{
  public int frameCode = -1;
  public short[] cells;
  public byte[] cellFlags;
  public byte[][] frameParts;
  public byte[] partCounts;
  public byte[][] partData;
  public byte[] offsets;
  public short[] extras;
  public Image image;
  public Image altImage;
  
  /**
   * Reads fields in a fixed order and returns the byte count it tallies. Each frame part is 4
   * bytes (cell index, flags, signed x offset, signed y offset), and each cell is 4 values (source
   * x, source y, width, height).
   */
  public final int load(DataInputStream dis)
    throws Exception
  {
    int bytesRead = 0;
    
    frameCode = dis.readUnsignedShort();
    bytesRead += 2;
    int cellCount = dis.readUnsignedShort();
    bytesRead += 2;
    
    cells = new short[cellCount * 4];
    
    for (int i = 0; i < cellCount; i++) {
      for (int j = 0; j < 4; j++) {
        cells[(i * 4 + j)] = ((short)(dis.readByte() & 0xFF));
        bytesRead += 2;
      }
    }
    int frameCount = dis.readUnsignedShort();
    bytesRead += 2;
    
    // Each frame gets eight flag bytes: bytes 0-3 are filled only when frame flag bit 0x80 is set
    // and bytes 4-7 only with bit 0x40; otherwise they stay zero.
    cellFlags = new byte[8 * frameCount];
    frameParts = new byte[frameCount][];
    
    for (int i = 0; i < frameCount; i++)
    {
      dis.readUnsignedByte();
      int frameFlags = dis.readUnsignedByte();
      int partCount = dis.readUnsignedByte();
      bytesRead += 3;
      
      frameParts[i] = new byte[partCount * 4];
      dis.readFully(frameParts[i], 0, partCount * 4);
      bytesRead += partCount * 4;
      
      if ((frameFlags & 0x80) != 0) {
        dis.readFully(cellFlags, i * 8, 4);
        bytesRead += 4;
      }
      if ((frameFlags & 0x40) != 0) {
        dis.readFully(cellFlags, i * 8 + 4, 4);
        bytesRead += 4;
      }
    }
    
    int partTotal = dis.readUnsignedShort();
    bytesRead += 2;
    
    partCounts = new byte[partTotal];
    partData = new byte[partTotal][];
    offsets = new byte[partTotal];
    extras = new short[partTotal * 4];
    
    for (int i = 0; i < partTotal; i++)
    {
      int partSize = dis.readUnsignedByte();
      int elementCount = dis.readUnsignedByte();
      bytesRead += 2;
      
      partCounts[i] = (byte)elementCount;
      partData[i] = new byte[elementCount * 2];
      dis.readFully(partData[i], 0, elementCount * 2);
      bytesRead += elementCount * 2;
      
      offsets[i] = ((byte)dis.readUnsignedByte());
      bytesRead++;
      
      // Counts the shorts left in the part after the count byte, the element data and the offset
      // byte; for example, partSize 9 with 2 elements gives (9-1-4-1)/2 = 1 extra.
      int extraCount = (partSize - 1 - elementCount * 2 - 1) / 2;
      for (int j = 0; j < extraCount; j++) {
        extras[(i * 4 + j)] = dis.readShort();
        bytesRead += 2;
      }
    }
    
    return bytesRead;
  }
  
  public final void resolveImages()
  {
    // Codes from 219 up use the tilesets; lower codes index the sprite bank starting at 201
    if (this.frameCode >= 219)
    {
      if (this.frameCode == 219)
      {
        this.image = GameScreen.tilesetB;
        this.altImage = GameScreen.tilesetBFlipped;
      }
      else
      {
        this.image = GameScreen.tilesetA;
        this.altImage = GameScreen.tilesetAFlipped;
      }
    }
    else if (GameScreen.spriteImageBank[(this.frameCode - 201)] != null)
    {
      this.image = GameScreen.spriteImageBank[(this.frameCode - 201)][0];
      this.altImage = GameScreen.spriteImageBank[(this.frameCode - 201)][1];
    }
  }
  
  public final void drawFrame(int frameIndex, int drawX, int drawY, boolean flipHorz, boolean flipVert)
  {
    if (frameIndex < 0) {
      return;
    }
    if (this.image == null) {
      return;
    }
    byte[] partData = this.frameParts[frameIndex];
    
    int imgW = this.image.getWidth();
    
    for (int i = 0; i < partData.length; i += 4)
    {
      int cellIndex = (partData[i] & 0xFF) * 4;
      int flags = partData[(i + 1)] & 0xFF;
      
      int srcX = this.cells[cellIndex];
      int srcY = this.cells[(cellIndex + 1)];
      int width = this.cells[(cellIndex + 2)];
      int height = this.cells[(cellIndex + 3)];
      
      int drawPosX = drawX;
      int drawPosY = drawY;
      int clipW = width;
      int clipH = height;
      
      if (flipHorz)
      {
        drawPosX -= partData[(i + 2)];
        // Mirroring the whole frame negates the x offset and toggles each part's horizontal flip
        // bit.
        flags ^= 0x2;
      }
      else
      {
        drawPosX += partData[(i + 2)];
      }
      drawPosY += partData[(i + 3)];
      
      if ((flags & 0x2) != 0) {
        drawPosX -= width;
      }
      if ((flags & 0x1) != 0) {
        drawPosY -= height;
      }
      if (drawPosY + clipH < 0) {
        continue;
      }
      if (drawPosY >= 176) {
        continue;
      }
      // Trims rows above the top edge; for example, drawPosY -5 with height 20 gives clipH 15 and
      // moves srcY down 5, so the part is drawn at row 0.
      if (drawPosY < 0)
      {
        clipH += drawPosY;
        srcY -= drawPosY;
        drawPosY = 0;
      }
      else if (drawPosY + clipH > 176)
      {
        clipH = 176 - drawPosY;
      }
      if (flags == 0) {
        GameScreen.drawImageRegion(GameScreen.screenGraphics, this.image, srcX, srcY, clipW, clipH, flags, drawPosX, drawPosY, 20);
      } else {
        // Reads the mirrored image at the reflected x, so with imgW 64, srcX 10 and width 16 the
        // source x is 38. Anchor 20 is TOP|LEFT.
        GameScreen.drawImageRegion(GameScreen.screenGraphics, this.altImage, imgW - clipW - srcX, srcY, clipW, clipH, flags, drawPosX, drawPosY, 20);
      }
    }
  }
}
