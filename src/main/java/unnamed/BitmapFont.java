/*
 * Loads a font from a binary stream, measures strings, wraps text into lines and draws it by
 * filling rectangles. load must succeed first, since drawString checks the loaded flag and the
 * font type, and only type-1 stroke fonts are drawn; type-0 data is used only for widths. wrapText
 * calls splitLines, which measures growing substrings with getStringWidth, and packs the line
 * start offsets into a short array. drawWrapped later takes that array with the same text,
 * switches newlineChar to the one stored in it for the call, and draws each line through
 * drawString.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private boolean loaded;
    /**
     * Advance for a space; an unmapped character adds twice this in getStringWidth.
     */
    private int spaceWidth = 5;
    /**
     * Character that forces a break in splitLines and is stripped from line ends in drawWrapped.
     */
    private char newlineChar = '\n';
    /**
     * Kept in the same order as charWidths and strokes; indexOf and binarySearch treat it as
     * sorted ascending.
     */
    private char[] charMap;
    private int charCount;
    private int lineHeight;
    private int lineSpacing;
    private int color;
    private short[][] strokes;
    /**
     * Type 0 holds three values per character, the third being the advance; type 1 holds one cell
     * width per character.
     */
    private short[] charWidths;
    private int fontType;
    /**
     * -1 means no outline; any other value makes drawString paint a one-pixel border in this
     * colour and getStringWidth add 2 per glyph.
     */
    private int outlineColor = -1;

    public BitmapFont() {
    }

    /**
     * Reads an unsigned-byte font type, a short character count, that many chars, one skipped
     * short, a short lineHeight, then type-specific data. Any exception is printed and swallowed,
     * which leaves loaded false with whatever fields were already set.
     */
    public final void load(InputStream stream) {
        try {
            DataInputStream in = new DataInputStream(stream);
            this.fontType = in.readUnsignedByte();
            this.charCount = in.readShort();
            this.charMap = new char[this.charCount];

            for(int i = 0; i < this.charCount; ++i) {
                this.charMap[i] = in.readChar();
            }

            in.readShort();
            this.lineHeight = in.readShort();
            if(this.fontType == 0) {
                // Bits 0, 1 and 2 choose short or signed byte for each character's first, second
                // and third value; for example, flags 4 reads two bytes and then a short.
                int flags = in.readByte();
                this.charWidths = new short[this.charCount * 3];

                for(int j = 0; j < this.charWidths.length; j += 3) {
                    if((flags & 1) != 0) {
                        this.charWidths[j] = in.readShort();
                    } else {
                        this.charWidths[j] = in.readByte();
                    }

                    if((flags & 2) != 0) {
                        this.charWidths[j + 1] = in.readShort();
                    } else {
                        this.charWidths[j + 1] = in.readByte();
                    }

                    if((flags & 4) != 0) {
                        this.charWidths[j + 2] = in.readShort();
                    } else {
                        this.charWidths[j + 2] = in.readByte();
                    }
                }
            } else if(this.fontType == 1) {
                this.color = in.readInt();
                this.charWidths = new short[this.charCount];

                for(int ch = 0; ch < this.charCount; ++ch) {
                    this.charWidths[ch] = (short)in.readUnsignedByte();
                }

                this.strokes = new short[this.charCount][];
                // When set, stroke counts and start cells are shorts; otherwise they are unsigned
                // bytes, so a start cell is at most 255.
                boolean wide = in.readBoolean();

                for(int ch = 0; ch < this.charCount; ++ch) {
                    int strokeCount = wide?in.readShort():in.readUnsignedByte();
                    // Two shorts per stroke: the start cell at the even index and the length byte
                    // at the odd one.
                    this.strokes[ch] = new short[strokeCount << 1];

                    for(int i = 0; i < strokeCount; ++i) {
                        if(wide) {
                            this.strokes[ch][i << 1] = in.readShort();
                        } else {
                            this.strokes[ch][i << 1] = (short)(in.readUnsignedByte() & 255);
                        }

                        this.strokes[ch][(i << 1) + 1] = (short)(in.readUnsignedByte() & 255);
                    }
                }
            }

            this.loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int indexOf(char ch) {
        // Characters below the first or above the last mapped one are rejected without searching.
        return ch >= this.charMap[0] && ch <= this.charMap[this.charCount - 1]?this.binarySearch(ch, 0, this.charCount):-1;
    }

    /**
     * Bisects the window from low up to high, with high starting at charCount, and gives -1 once
     * the window can no longer shrink. For map A, B, C searching C: mid 1 finds B, low becomes 1,
     * then mid 2 finds C.
     */
    private int binarySearch(char ch, int low, int high) {
        while(true) {
            int mid = low + (high - low) / 2;
            char found;
            if((found = this.charMap[mid]) == ch) {
                return mid;
            }

            if(low == high) {
                return -1;
            }

            if(mid == low) {
                return -1;
            }

            if(mid == high) {
                return -1;
            }

            if(ch > found) {
                low = mid;
            } else {
                high = mid;
            }
        }
    }

    /**
     * Anchor bits: Graphics.HCENTER centres horizontally, RIGHT right-aligns, VCENTER centres
     * vertically, BOTTOM bottom-aligns. Otherwise x and y are the left and top edges.
     */
    public final void drawString(GraphicsWrapper g, String text, int x, int y, int anchor) {
        if(this.fontType != 0 && this.loaded && text != null) {
            int width = this.getStringWidth(text);
            // For example, a width of 40 with HCENTER moves x left by 20.
            if((anchor & Graphics.HCENTER) != 0) {
                x -= width >> 1;
            } else if((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            }

            if((anchor & Graphics.VCENTER) != 0) {
                y -= this.lineHeight >> 1;
            } else if((anchor & Graphics.BOTTOM) != 0) {
                y -= this.lineHeight;
            }

            if(g == null) {
                return;
            }

            if(this.fontType == 0) {
                return;
            }

            if(!this.loaded) {
                return;
            }

            if(text == null) {
                return;
            }

            int length = text.length();
            int penX = x;

            for(int i = 0; i < length; ++i) {
                char ch;
                // 32 is a space, which advances the pen without drawing; characters missing from
                // the map are skipped without advancing.
                if((ch = text.charAt(i)) == 32) {
                    penX += this.spaceWidth;
                } else {
                    int index;
                    if((index = this.indexOf(ch)) != -1) {
                        if(this.fontType != 0 && this.fontType == 1) {
                            g.setColor(this.color);
                            int strokeLength = this.strokes[index].length;
                            short cellWidth = this.charWidths[index];
                            short value;
                            int dx;
                            int dy;
                            int runLength;
                            // each stroke: start cell (row-major in the glyph cell), then length with bit 7 marking vertical
                            if(this.outlineColor != -1) {
                                // The outline pass runs first and widens each stroke by one pixel
                                // on every side, so the glyph pass drawn afterwards covers its
                                // centre. A horizontal run of 4 at (3,2) becomes a 6-by-3
                                // rectangle at (2,1).
                                for(int k = 0; k < strokeLength; k += 2) {
                                    value = this.strokes[index][k];
                                    // With cellWidth 6, start 14 gives dx 2 and dy 2; a length
                                    // value of 133 gives a vertical run of 5 pixels.
                                    dx = value % cellWidth;
                                    dy = value / cellWidth;
                                    value = this.strokes[index][k + 1];
                                    runLength = value & 127;
                                    boolean vertical = (value >> 7 & 1) != 0;
                                    g.setColor(this.outlineColor);
                                    if(vertical) {
                                        g.fillRect(penX + dx - 1, y + dy - 1, 3, runLength + 2);
                                    } else {
                                        g.fillRect(penX + dx - 1, y + dy - 1, runLength + 2, 3);
                                    }

                                    g.setColor(this.color);
                                }
                            }

                            for(int k = 0; k < strokeLength; k += 2) {
                                value = this.strokes[index][k];
                                dx = value % cellWidth;
                                dy = value / cellWidth;
                                value = this.strokes[index][k + 1];
                                runLength = value & 127;
                                boolean vertical = (value >> 7 & 1) != 0;
                                if(vertical) {
                                    g.fillRect(penX + dx, y + dy, 1, runLength);
                                } else {
                                    g.fillRect(penX + dx, y + dy, runLength, 1);
                                }
                            }

                            penX += cellWidth;
                        }
                    }
                }
            }

        }
    }

    /**
     * A mapped character adds its width (the third value for type 0), plus 2 with an outline; CR
     * and LF add 0. With spaceWidth 5 and an 'a' 6 wide, "a b" gives 6+5+6=17.
     */
    public final int getStringWidth(String text) {
        int length = text.length();
        int width = 0;

        for(int i = 0; i < length; ++i) {
            char ch;
            if((ch = text.charAt(i)) == 32) {
                width += this.spaceWidth;
            } else {
                int index;
                int advance = (index = this.indexOf(ch)) == -1?((ch == 13 || ch == 10)?0:this.spaceWidth << 1):(this.fontType == 0?this.charWidths[index * 3 + 2]:this.charWidths[index]) + (this.outlineColor == -1?0:2);
                width += advance;
            }
        }

        return width;
    }

    /**
     * For n lines the result holds n at [0], each line's start offset at [1..n], the text length
     * at [n+1] and newlineChar at [n+2], so line i spans result[i] to result[i+1]. Null or empty
     * text gives null. For example, "ab\ncd" gives {2, 0, 3, 5, '\n'}.
     */
    public final short[] wrapText(String text, int maxWidth, boolean breakOnNewline) {
        String[] lines;
        short[] result;
        if((lines = text != null && text.length() != 0?this.splitLines(text, maxWidth, true):null) != null) {
            int size = lines.length + 3;
            result = new short[size];
            result[0] = (short)lines.length;
            int offset = 0;

            for(int i = 0; i < lines.length; ++i) {
                result[i + 1] = (short)offset;
                offset += lines[i].length();
            }

            result[size - 2] = (short)offset;
            result[size - 1] = (short)this.newlineChar;
            return result;
        } else {
            return null;
        }
    }

    /**
     * Grows a window from start to end one character at a time. A window ending in newlineChar is
     * cut there, newline included. A window wider than maxWidth is cut before its last character,
     * which then starts the next window, so breaks can fall mid-word. The remainder becomes the
     * last line.
     */
    private String[] splitLines(String text, int maxWidth, boolean breakOnNewline) {
        String[] lines = null;
        Vector parts = new Vector();
        int length = text.length();
        int end = 0;
        int start = 0;

        while(true) {
            ++end;
            if(end >= length) {
                parts.addElement(text.substring(start, text.length()));
                if(parts.size() > 0) {
                    String[] result = new String[parts.size()];
                    parts.copyInto(result);
                    lines = result;
                }
                break;
            }

            if(breakOnNewline && text.charAt(end - 1) == this.newlineChar) {
                parts.addElement(text.substring(start, end));
                start = end;
            } else {
                int width = this.getStringWidth(text.substring(start, end));
                if(width > maxWidth) {
                    String line = text.substring(start, end);
                    // With maxWidth 10 and glyphs 6 wide, "ab" measures 12, so "a" is emitted and
                    // the next window starts at "b".
                    parts.addElement(line.substring(0, line.length() - 1));
                    --end;
                    start = end;
                }
            }
        }

        return lines;
    }

    /**
     * firstLine indexes lineData directly, so the first line is 1, not 0, and lineData must come
     * from wrapText for this same text. Lines sit lineHeight plus lineSpacing apart.
     */
    public final void drawWrapped(GraphicsWrapper g, String text, short[] lineData, int firstLine, int lineCount, int x, int y, int anchor) {
        char savedNewline = this.newlineChar;
        this.newlineChar = (char)lineData[lineData[0] + 2];
        // For 3 lines with lineHeight 10 and spacing 2 this gives 3*12-2=34, with no spacing below
        // the last line; VCENTER then raises y by 17.
        int blockHeight = lineCount * (this.lineHeight + this.lineSpacing) - this.lineSpacing;
        if((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight >> 1;
            // y now points at the block's top, so the anchor is switched to TOP to stop
            // drawString shifting each line again.
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        } else if((anchor & Graphics.BOTTOM) != 0) {
            y -= blockHeight;
            anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
        }

        for(int line = 0; line < lineCount; ++line) {
            String lineText = text.substring(lineData[firstLine + line], lineData[firstLine + line + 1]);
            boolean blank = false;

            // strip leading newline characters; a line made only of them is blank
            for(; lineText.charAt(0) == this.newlineChar; lineText = lineText.substring(1)) {
                if(lineText.length() == 1) {
                    blank = true;
                    break;
                }
            }

            if(!blank) {
                // Trailing newline characters are stripped so they are neither drawn nor counted
                // in the anchoring width.
                for(int length = lineText.length(); lineText.charAt(length - 1) == this.newlineChar; length = (lineText = lineText.substring(0, length - 1)).length()) {
                }

                this.drawString(g, lineText, x, y, anchor);
                y += this.lineHeight + this.lineSpacing;
            } else {
                // A blank line still takes a full step, which keeps the lines below in place.
                y += this.lineHeight + this.lineSpacing;
            }
        }

        this.newlineChar = savedNewline;
    }

    public final void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
    }

    public final int getLineHeight() {
        return this.lineHeight;
    }

    public final void resetColor(int value) {
        // Sets the stroke colour to 0xFFFFFF whatever value is passed.
        this.color = 16777215;
    }

    public final void setNewlineChar(char ch) {
        this.newlineChar = ch;
    }

    public final char getNewlineChar() {
        return this.newlineChar;
    }
}
