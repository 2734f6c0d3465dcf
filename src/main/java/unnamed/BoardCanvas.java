/*
 * Draws a backgammon board on a MIDP canvas and turns taps into point numbers for a listener. One
 * static instance is created and laid out when the class loads. Static setters for the game, dice,
 * selection, message and arc progress change its state, mark it dirty and request repaints. paint
 * passes the dirty flag to drawBoard. drawBoard either builds a full frame from a cached board
 * image plus stones, borne-off pips, scores, dice and message, or redraws only the old and new
 * selection. animateMove slides stones along a curve frame by frame over a back buffer, and
 * pointerPressed maps screen positions back to point codes.
 */
package unnamed;

import RalreTec.Match;
import RalreTec.RalreTec_2;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends InputCanvas {
    /**
     * The only instance, built in the static initializer; every static method reaches the canvas
     * through it.
     */
    private static BoardCanvas instance;
    /**
     * Position being drawn; a positive count at a point is drawn with blackColors and a negative
     * count with whiteColors.
     */
    private Board game;
    /**
     * Two die values from 1 to 6, or null to hide the dice.
     */
    private byte[] dice;
    /**
     * Selects the gray die set (index 1) instead of the white one.
     */
    private boolean flipped;
    /**
     * Selected point: -1 for none, 0 to 25 for a point, 26 for the strip outlined by barRect.
     */
    private byte selectedPoint = -1;
    /**
     * Selection before the current one, so a partial redraw can restore its normal look.
     */
    private byte lastPoint = -1;
    /**
     * Sweep of the progress arc in degrees, from 0 to -360, or -1 when no arc is shown.
     */
    private short arcAngle = -1;
    /**
     * Set by most setters; paint hands it to drawBoard as the full-redraw flag and then clears it.
     */
    private boolean dirty;
    private boolean highlighted;
    /**
     * Centers of the two dice images, also used by pointerPressed as hit areas.
     */
    private int[][] diceCenters;
    /**
     * Extent along the stone stacks (height when horizontal, width when vertical); boardBreadth is
     * the other axis, split into 14 columns of cells.
     */
    private int boardLength;
    private int boardBreadth;
    /**
     * Orientation used by the last layout, compared with RalreTec_2.vertical in drawBoard to
     * detect a switch.
     */
    private static boolean vertical;
    private int[] barRect;
    private int[] trayRect;
    private int barOffset;
    private static short savedHeight;
    private static short savedWidth;
    /**
     * Start of each of the twelve point columns across the breadth: indices 0 to 5 are columns 0
     * to 5, and indices 6 to 11 skip column 6, which trayRect occupies.
     */
    private int[] pointOffsets = new int[12];
    private static byte cellSize;
    private static byte pipSize;
    private static short arcX;
    private static short arcY;
    /**
     * Entry offset is the line length drawn at that distance from a triangle's side, giving the
     * triangle's profile.
     */
    private int[] slopeSteps;
    private Image boardImage;
    /**
     * Full-canvas image that holds the frame under an animated stone and is the off-screen target
     * when the platform does not double-buffer.
     */
    private static Image backBuffer;
    /**
     * Fill and outline colors; equal entries mean no outline is drawn.
     */
    private static final int[] blackColors = {0x000000, 0x000000};
    private static final int[] whiteColors = {0xffffff, 0x000000};
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static String message;

    /**
     * Top-left of the stone being animated; -1 means no animation, and drawBoard then takes its
     * normal path.
     */
    private static int dragX = -1;
    private static int dragY = 0;
    /**
     * Turn sign of the side whose stone is mid-slide, or 0 when none is.
     */
    private static byte direction;

    private static Image diceImages[][] = new Image[2][6];

    /**
     * Nonzero action code to start on an ActionThread after the next drawBoard that reaches its
     * end.
     */
    public byte pendingAction;

    /**
     * Derives all geometry from the canvas size and orientation and rebuilds the dice images and
     * back buffer; drawBoard calls it again after a resize or orientation change. For a 224-pixel
     * breadth, cellSize is 16, pipSize 4 and barOffset 112, and pointOffsets run 0, 16, ..., 80,
     * then 112, 128, ..., 192.
     */
    private void layout() {
        if (RalreTec_2.vertical) {
            boardLength = getWidth();
            boardBreadth = getHeight();
            vertical = true;
        } else {
            boardLength = getHeight();
            boardBreadth = getWidth();
            vertical = false;
        }
        // Saved so drawBoard can detect a resize.
        savedHeight = (short) getHeight();
        savedWidth = (short) getWidth();
        cellSize = (byte) (boardBreadth / 14);
        pipSize = (byte) (cellSize >> 2);
        // The progress arc sits 6 cells across and is centered on the canvas height; drawBoard and
        // setArcProgress swap the pair in vertical mode.
        arcX = (short) (6 * cellSize);
        arcY = (short) ((getHeight() - cellSize) >> 1);
        // Builds twelve 15x15 faces, white for color 0 and gray for 1. Pips are 3x3 squares on a
        // grid at 2, 6 and 10. Odd faces get the center, every face above 1 gets one diagonal
        // pair, faces from 4 up get the other pair, and 6 adds the two middle side pips; 5, for
        // example, is the center plus four corners.
        for (int color = 0; color < 2; ++color) {
            for (int face = 1; face <= 6; ++face) {
                diceImages[color][face - 1] = Image.createImage(15, 15);
                Graphics g = diceImages[color][face - 1].getGraphics();
                g.setColor(color == 0 ? 0xffffff : 0xaaaaaa);
                g.fillRect(0, 0, 15, 15);
                g.setColor(0);
                g.drawRect(0, 0, 14, 14);
                if (face % 2 == 1) {
                    g.fillRect(6, 6, 3, 3);
                }
                if (face != 1) {
                    g.fillRect(2, 2, 3, 3);
                    g.fillRect(10, 10, 3, 3);
                }
                if (face >= 4) {
                    g.fillRect(10, 2, 3, 3);
                    g.fillRect(2, 10, 3, 3);
                }
                if (face == 6) {
                    g.fillRect(2, 6, 3, 3);
                    g.fillRect(10, 6, 3, 3);
                }
            }
        }
        // The first die is 3 cells across and halfway along; the second is 9 cells plus a tenth of
        // the breadth across. The axes swap when vertical.
        diceCenters = new int[][]{{vertical ? (boardLength >> 1) :
                (3 * cellSize), vertical ? (3 * cellSize) : (boardLength >> 1)},
                {vertical ? (boardLength >> 1) : (cellSize * 9 + boardBreadth / 10), vertical ?
                (cellSize * 9 + boardBreadth / 10) : (boardLength >> 1)}};
        barOffset = 7 * cellSize;
        for (int point = 0; point < 6; ++point) {
            pointOffsets[point] = point * cellSize;
        }
        for (int point = 0; point < 6; ++point) {
            pointOffsets[point + 6] = barOffset + point * cellSize;
        }
        // Rises linearly from 0 to about a third of boardLength: with boardLength 300 and cellSize
        // 16, avgWidth is 100 and slopeSteps[8] = (101*8*2)/16 = 101.
        slopeSteps = new int[(cellSize >> 1) + 1];
        int avgWidth = 2 * boardLength / 6;
        for (int step = 0; step < (cellSize >> 1) + 1; step++) {
            slopeSteps[step] = (((avgWidth + 1) * step) << 1) / cellSize;
        }
        // Recreated on every layout so its size matches the canvas.
        backBuffer = Image.createImage(getWidth(), getHeight());
        // barRect covers column 13 to the edge and trayRect covers column 6, each spanning the
        // full length; x and y swap in vertical mode.
        if (!vertical) {
            barRect = new int[]{13 * cellSize, 0, boardBreadth - 13 * cellSize, boardLength};
            trayRect = new int[]{cellSize * 6, 0, cellSize, boardLength};
        } else {
            barRect = new int[]{0, 13 * cellSize, boardLength, boardBreadth - 13 * cellSize};
            trayRect = new int[]{0, cellSize * 6, boardLength, cellSize};
        }
    }

    /**
     * Returns the top-left pixel of stone number stack (0 at the edge) on point, by the same
     * placement rules as drawPoint, so animations start and end where stones are drawn. Points
     * above 12 stack forward from coordinate 1, and points up to 12 stack backward from
     * boardLength-1-cellSize. Points 0 and 25 use column 6 and move aside by one font height when
     * the cube is above 1 and on their side.
     */
    private int[] pointCoordinates(Board game, int point, int stack) {
        int baseX = 1;
        int baseY = 0;
        if (point <= 12) {
            baseX = boardLength - 1 - cellSize;
        }
        if (point == 0 || point == 25) {

            baseY = cellSize * 6 + 1;
            if (Match.current.cubeValue > 1) {
                if (Match.current.cubeOwnedByOpponent && point == 0) {
                    baseX -= font.getHeight() + 1;
                } else if (!Match.current.cubeOwnedByOpponent && point == 25) {
                    baseX += font.getHeight() + 1;
                }
            }
        } else {
            // Point 12 takes pointOffsets[0] and point 1 takes index 11, while points 13 to 24
            // take indices 0 to 11 in order.
            if (point <= 12) {
                baseY = pointOffsets[12 - point];
            } else {
                baseY = pointOffsets[point - 13];
            }
        }
        byte stackSize = (byte) Math.abs(game.getPoint(point));
        // Stacks taller than half the canvas height are compressed: with cellSize 16 and height
        // 320, eleven stones need 176 > 160 pixels, so the step becomes (320-16)/22 = 13.
        byte step = (byte) ((stackSize * cellSize > getHeight() >> 1) ? ((getHeight() - cellSize) / (stackSize << 1)) : cellSize);
        int position = baseX + stack * (point > 12 ? step : -step);
        // Vertical mode mirrors the position along the width and uses the column offset as y.
        if (vertical) {
            return new int[]{boardLength - position - cellSize, baseY};
        } else {
            return new int[]{baseY, position};
        }
    }

    /**
     * Slides each stone of move from its source to its destination, one pair at a time, on a new
     * Board built from game. Before each slide the stone is removed and that board is shown, so
     * paint draws it without the stone. After the slide, any hit and the arrival are applied, so
     * the next pair starts from the right position. The caller's thread is held by the sleeps and
     * serviceRepaints until every pair is done.
     */
    public static void animateMove(Board game, Move move) {
        direction = game.getTurn();
        byte[] moveBytes = move.getPairs();
        Board previousStack = new Board(game);
        // Pair i sits at indices 2i (from) and 2i+1 (to) of moveBytes.
        for (int i = 0; i < move.getCount(); ++i) {
            byte currentPoint = moveBytes[i << 1];
            byte destPoint = moveBytes[(i << 1) + 1];
            // we temporarily want to mess with previousStack values
            previousStack.getPoints()[currentPoint] -= previousStack.getTurn();
            // paintNow is false because the drag loop below services repaints itself.
            setGameAndRefresh(previousStack, false);
            // The drag branch of drawBoard only copies backBuffer and draws the stone over it, so
            // the board without the stone is rendered into backBuffer first.
            if (instance.isDoubleBuffered()) {
                instance.drawBoard(backBuffer.getGraphics(), true);
            }
            // After the removal, the stone's old slot index equals the remaining count.
            int[] fromCoords = instance.pointCoordinates(previousStack, currentPoint,
                    Math.abs(previousStack.getPoint(currentPoint)));
            // A lone opposing stone at the destination is hit, so the mover lands in slot 0;
            // otherwise it lands on top, at the index equal to the current count.
            int[] toCoords = instance.pointCoordinates(previousStack, destPoint, previousStack.getPoint(destPoint) == -previousStack.getTurn() ? 0 : Math.abs(previousStack.getPoint(destPoint)));
            // Destination 0 is not added back to the board below, so the stone leaves play; it is
            // animated to the end of the barRect strip that matches the mover's turn.
            if (destPoint == 0) {
                toCoords = new int[]{vertical ? (game.getTurn() == 1 ? 1 : instance.barRect[2] - cellSize - 1) : instance.barRect[0],
                        vertical ? instance.barRect[1] : (game.getTurn() == 1 ? instance.boardLength - cellSize - 1 : 1)};
            }
            int lineType = (Math.abs(fromCoords[0] - toCoords[0]) > Math.abs(fromCoords[1] - toCoords[1])) ? 1 : 0; // lineType: 1 steps along x, 0 steps along y
            dragX = fromCoords[0];
            dragY = fromCoords[1];

            // Each frame moves 2 pixels along the major axis; when an odd distance leaves 1 pixel,
            // the position snaps to the target, so 10 to 15 goes 12, 14, 15 and the loop condition
            // is met exactly.
            while ((lineType != 0 && (dragX != toCoords[0])) || (lineType == 0 && (dragY != toCoords[1]))) {
                int oldDragX = dragX - 1;
                int oldDragY = dragY - 1;
                if (lineType != 0) {
                    dragX += ((toCoords[0] > fromCoords[0]) ? 2 : -2);
                    if (Math.abs(dragX - toCoords[0]) == 1) {
                        dragX = toCoords[0];
                    }
                    // The minor axis follows a quadratic in the major one that hits both ends: at
                    // dragX = fromX the fraction is 0, giving fromY, and at dragX = toX it is -1,
                    // giving toY.
                    dragY = fromCoords[1] + ((fromCoords[1] - toCoords[1]) * (dragX * dragX - fromCoords[0] * fromCoords[0])) / ((fromCoords[0] * fromCoords[0]) - (toCoords[0] * toCoords[0]));
                } else {
                    dragY += ((toCoords[1] > fromCoords[1]) ? 2 : -2);
                    if (Math.abs(dragY - toCoords[1]) == 1) {
                        dragY = toCoords[1];
                    }
                    dragX = fromCoords[0] + ((fromCoords[0] - toCoords[0]) * (dragY * dragY - fromCoords[1] * fromCoords[1])) / (fromCoords[1] * fromCoords[1] - toCoords[1] * toCoords[1]);
                }
                long timeStamp = System.currentTimeMillis();

                // The region starts at the smaller of the previous and new positions less a
                // margin, clamped at 0, and its extent passes the larger one by cellSize+3, so
                // both the old and new stone images are repainted.
                instance.repaint(Math.max(Math.min(dragX - 1, oldDragX), 0), Math.max(Math.min(dragY - 1, oldDragY), 0), Math.max(dragX - 1, oldDragX) + cellSize + 3, Math.max(dragY - 1, oldDragY) + cellSize + 3);
                instance.serviceRepaints();
                // Paces frames at about 20 ms. When drawing took longer, the delay is negative,
                // Thread.sleep throws IllegalArgumentException, and the empty catch lets the next
                // frame start at once.
                long delay = 20 - (System.currentTimeMillis() - timeStamp);
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                }
            }
            dragX = -1; // stop paint from looking for us
            // A hit stone goes to index 0 when the mover's turn is 1 and to 25 otherwise, keeping
            // the opponent's sign.
            if (previousStack.getPoints()[destPoint] == -previousStack.getTurn()) { // capturing
                previousStack.getPoints()[destPoint] = 0;
                previousStack.getPoints()[previousStack.getTurn() == 1 ? 0 : 25] -= previousStack.getTurn();
            }
            // Destination 0 means the stone was removed, so nothing is added.
            if (destPoint != 0) {
                previousStack.getPoints()[destPoint] += previousStack.getTurn();
            }
        }
        // Ends the count correction drawBoard applies during the slide.
        direction = 0;
    }

    /**
     * Draws the stones of point on g, the first at the edge and each next one a step further in.
     * For 0 and 25 it first writes the cube value, when above 1, at the end of column 6 chosen by
     * the owner. It also shifts that owner's point by one font height to clear the number. Nothing
     * is drawn for an empty point or when the clip misses the cell of its first stone.
     */
    private void drawPoint(Graphics g, int point) {

        int baseX = 1;
        int baseY = 0;
        if (point <= 12) {
            baseX = boardLength - 1 - cellSize;
        }
        if (point == 0 || point == 25) {
            baseY = cellSize * 6 + 1;
            if (Match.current.cubeValue > 1) {
                String str = new Byte(Match.current.cubeValue).toString();
                g.setColor(0x000000);
                if (Match.current.cubeOwnedByOpponent) {
                    if (point == 0) {
                        baseX -= (g.getFont().getHeight() + 1);
                    }
                    if (vertical) {
                        g.drawString(str, 1, cellSize * 6, Graphics.LEFT | Graphics.TOP);
                    } else {

                        g.drawString(str, baseY + cellSize / 2, boardLength - 1, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                } else {
                    if (point == 25) {
                        baseX += (g.getFont().getHeight() + 1);
                    }
                    if (vertical) {
                        g.drawString(str, boardLength - 1, cellSize * 6, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        g.drawString(str, baseY + cellSize / 2, 1, Graphics.TOP | Graphics.HCENTER);
                    }

                }
            }
        } else {
            if (point <= 12) {
                baseY = pointOffsets[12 - point];
            } else {
                baseY = pointOffsets[point - 13];
            }
        }
        byte stackSize;
        if ((stackSize = game.getPoint(point)) != 0) {
            // Only the first stone's cell is tested against the clip; in vertical mode the
            // coordinate along the length is mirrored.
            if (vertical) {
                if (g.getClipX() > boardLength - baseX || g.getClipX() + g.getClipWidth() < boardLength - baseX - cellSize || g.getClipY() > baseY + cellSize || g.getClipY() + g.getClipHeight() < baseY) {
                    return;
                }
            } else {
                if (g.getClipX() > baseY + cellSize || g.getClipX() + g.getClipWidth() < baseY || g.getClipY() > baseX + cellSize || g.getClipY() + g.getClipHeight() < baseX) {
                    return;
                }
            }
            if (stackSize < 0) {
                stackSize = (byte) -stackSize;
            }
            // A selected point is filled in one color, yellow when highlighted and dark blue
            // otherwise, and has no outline because that array has one entry.
            final int color[] = (point == selectedPoint) ? new int[]{highlighted ? 0xffff00 : 0x004080} : (game.getPoint(point) < 0 ? whiteColors : blackColors);
            g.setColor(color[0]);
            // Same compression rule as pointCoordinates, so animated stones meet the drawn stacks.
            byte step = (byte) ((stackSize * cellSize > getHeight() >> 1) ? ((getHeight() - cellSize) / (stackSize << 1)) : cellSize);
            for (int count = 0; count < stackSize; ++count) {
                g.fillArc(vertical ? boardLength - baseX - cellSize : baseY, vertical ? baseY : baseX, cellSize, cellSize, 0, 360);
                if (color.length > 1 && color[0] != color[1]) {
                    g.setColor(color[1]);
                    g.drawArc(vertical ? boardLength - baseX - cellSize : baseY, vertical ? baseY : baseX, cellSize, cellSize, 0, 360);
                    g.setColor(color[0]);
                }
                baseX += (point > 12 ? step : -step);
            }
        }
    }

    /**
     * An empty selected point shows its selection through the triangle's color, since it has no
     * stones to recolor; other points alternate white on even numbers and red on odd ones.
     */
    private int pointColor(int point) {
        if (point == selectedPoint && game.getPoint(point) == 0) {
            return highlighted ? 0xffff00 : 0x004080;
        } else {
            return (point % 2 == 0 ? 0xffffff : 0xff0000);
        }
    }

    /**
     * Fills point's triangle with lines running from the board edge inward. Each position across
     * the column gets a line of length slopeSteps[offset], where offset is the distance from the
     * nearer side of the column. The shape therefore has its base on the edge and its tip at the
     * column center, about a third of boardLength in.
     */
    private void drawTriangle(Graphics g, int point, int color) {
        g.setColor(color);
        int x = 1;
        int y = barOffset;
        // Maps point to its column: 1 to 6 use 6-point after barOffset, 7 to 12 use 12-point from
        // 0, 13 to 18 use point-13 from 0, and 19 to 24 use point-19 after barOffset, so 19 and 6
        // both land in column 7.
        int pos = 6 - point;
        // Triangles for points up to 12 grow back from the far edge, and those above 12 grow
        // forward from coordinate 1.
        if (point <= 12) x = boardLength - 1;
        if (point > 6 && point <= 12) {
            y = 0;
            pos = 12 - point;
        } else if (point > 12 && point <= 18) {
            y = 0;
            pos = point - 13;
        } else if (point > 18) {
            pos = point - 19;
        }
        int start = y + pos * cellSize;
        int end = y + (pos + 1) * cellSize;
        for (int offset = 0; offset < (cellSize >> 1) + 1; offset++) {
            if (vertical) {
                if (point > 12) {
                    g.drawLine(boardLength - x, start + offset, boardLength - (x + slopeSteps[offset]), start + offset);
                    g.drawLine(boardLength - x, end - offset, boardLength - (x + slopeSteps[offset]), end - offset);
                } else {
                    g.drawLine(boardLength - x, start + offset, boardLength - (x - slopeSteps[offset]), start + offset);
                    g.drawLine(boardLength - x, end - offset, boardLength - (x - slopeSteps[offset]), end - offset);
                }
            } else {
                if (point > 12) {
                    g.drawLine(start + offset, x, start + offset, x + slopeSteps[offset]);
                    g.drawLine(end - offset, x, end - offset, x + slopeSteps[offset]);
                } else {
                    g.drawLine(start + offset, x, start + offset, x - slopeSteps[offset]);
                    g.drawLine(end - offset, x, end - offset, x - slopeSteps[offset]);
                }
            }
        } // for
    }

    /**
     * Paints one frame. fullRedraw comes from paint's dirty flag and is forced on after a relayout
     * or when the clip is the whole canvas. Drag and arc frames are drawn alone and return early.
     * Otherwise drawing goes to g, or, without platform double buffering, to backBuffer under the
     * same clip before being copied.
     */
    private void drawBoard(Graphics g, boolean fullRedraw) {
        // Geometry is cached, so a resize or orientation switch invalidates it and the board
        // image.
        if (getWidth() != savedWidth || getHeight() != savedHeight || RalreTec_2.vertical != vertical) {
            layout();
            boardImage = null;
            fullRedraw = true;
        }
        if (!fullRedraw) {
            if (getWidth() == g.getClipWidth() && getHeight() == g.getClipHeight()) {
                fullRedraw = true;
            }
        }
        // The static background (felt, triangles, border and strip outlines) is rendered once into
        // boardImage and reused until the next relayout.
        if (boardImage == null) {
            boardImage = Image.createImage(getWidth(), getHeight());
            Graphics og = boardImage.getGraphics();
            og.setColor(0x008040);
            og.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
            for (int pointID = 1; pointID <= 12; ++pointID) {
                drawTriangle(og, pointID, pointColor(pointID));
                drawTriangle(og, 25 - pointID, pointColor(25 - pointID));
            }
            og.setColor(0x00000);
            og.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            og.setColor(0x000000);
            og.drawRect(barRect[0], barRect[1], barRect[2], barRect[3]);
            og.drawRect(trayRect[0], trayRect[1], trayRect[2], trayRect[3]);
        }
        // During animateMove only the saved frame and the moving stone are drawn, in the colors of
        // the side to move.
        if (dragX != -1) {
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            int[] color = game.getTurn() == 1 ? blackColors : whiteColors;
            g.setColor(color[0]);
            g.fillArc(dragX, dragY, cellSize, cellSize, 0, 360);
            if (color[0] != color[1]) {
                g.setColor(color[1]);
                g.drawArc(dragX, dragY, cellSize, cellSize, 0, 360);
            }
            return;
        } else if (arcAngle != -1) {
            g.setColor(0xa0);
            if (vertical) {
                g.fillArc(arcY, arcX, cellSize, cellSize, 90, arcAngle);
            } else {
                g.fillArc(arcX, arcY, cellSize, cellSize, 90, arcAngle);
            }
            // Remembered so setArcProgress can tell how far the arc has moved since it was last
            // drawn.
            lastArcAngle = arcAngle;
            return;
        }
        Graphics realG;
        if (!isDoubleBuffered()) {
            realG = backBuffer.getGraphics();
            realG.setFont(font);
            realG.clipRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        } else {
            realG = g;
        }
        if (fullRedraw) {
            realG.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // The cached image shows unselected triangles, so an empty selected point's triangle
            // is drawn again in its highlight color.
            if ((selectedPoint != -1 && selectedPoint != 26) && game.getPoint(selectedPoint) == 0) {
                drawTriangle(realG, selectedPoint, pointColor(selectedPoint));
            }

            for (int pointID = 0; pointID < 26; ++pointID) {
                drawPoint(realG, pointID);
            }
            // Sums stones per side over points 0 to 25, positive counts for the blackColors side
            // and negative for the whiteColors side.
            int myCount = 0;
            int yourCount = 0;
            for (byte i = 0; i <= 25; i++) {
                if (game.getPoint(i) > 0) {
                    myCount += game.getPoint(i);
                } else {
                    yourCount -= game.getPoint(i);
                }
            }
            // The sliding stone is off the board while direction is set, so it is counted back in
            // for its side and the pips do not change mid-slide.
            if (direction == -1) {
                ++yourCount;
            } else if (direction == 1) {
                ++myCount;
            }
            // one pip for each of the 15 stones no longer on the board
            int counterY = 1;
            // In match play (length not 1), scores are drawn as matchLength minus points left, and
            // counterY pushes the pip row past the text.
            if (Match.current.matchLength != 1) {
                realG.setColor(0);
                if (vertical) {
                    realG.drawString(new Short((short) (Match.current.matchLength - Match.current.pointsLeftSecond)).toString(),
                            barRect[2] - 2, barRect[1] + 1, Graphics.RIGHT | Graphics.TOP);
                } else {
                    realG.drawString(new Short((short) (Match.current.matchLength - Match.current.pointsLeftSecond)).toString(),
                            barRect[0] + 2, barRect[1] + 1, Graphics.LEFT | Graphics.TOP);
                }
                counterY = realG.getFont().getHeight() + 1;
            }

            realG.setColor(blackColors[0]);

            // Each borne-off stone is a pipSize-thick bar with 1-pixel gaps in the barRect strip;
            // with pipSize 4, three stones start at 0, 5 and 10.
            for (byte i = 0; i < 15 - myCount; ++i) {
                if (vertical) {
                    realG.fillRect(counterY + i * pipSize + i,
                            13 * cellSize + 2, pipSize, cellSize);
                } else {
                    realG.fillRect(13 * cellSize + 2,
                            boardLength - counterY - (i + 1) * pipSize - i, cellSize, pipSize);
                }
            }
            if (Match.current.matchLength != 1) {
                realG.setColor(0);
                if (vertical) {
                    realG.drawString(new Short((short) (Match.current.matchLength - Match.current.pointsLeftFirst)).toString(),
                            barRect[0] + 2, barRect[1] + 1, Graphics.LEFT | Graphics.TOP);
                } else {
                    realG.drawString(new Short((short) (Match.current.matchLength - Match.current.pointsLeftFirst)).toString(),
                            barRect[0] + 2, barRect[3] - 1, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            if (Match.current.matchLength != 1) {
                realG.setColor(0);
                if (vertical) {
                    realG.drawString(new Short((short) Match.current.matchLength).toString(), boardLength / 2,
                            barRect[1] + 1, Graphics.HCENTER | Graphics.TOP);
                } else {
                    realG.drawString(new Short((short) Match.current.matchLength).toString(),
                            barRect[0] + 2,
                            (boardLength - realG.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
            // This side's pips start from the opposite end of the strip.
            realG.setColor(whiteColors[0]);
            for (int i = 0; i < 15 - yourCount; ++i) {
                if (vertical) {
                    realG.fillRect(boardLength - 1 - (i + 1) * pipSize - i,
                            13 * cellSize + 2, pipSize, cellSize);
                } else {
                    realG.fillRect(1 + 13 * cellSize + 2, 1 + i * pipSize + i, cellSize,
                            pipSize);
                }
            }
            // Die values 1 to 6 pick faces 0 to 5, and flipped selects the gray set.
            if (dice != null) {
                realG.drawImage(diceImages[flipped ? 1 : 0][dice[0] - 1],
                        diceCenters[0][0], diceCenters[0][1], Graphics.HCENTER | Graphics.VCENTER);
                realG.drawImage(diceImages[flipped ? 1 : 0][dice[1] - 1],
                        diceCenters[1][0], diceCenters[1][1], Graphics.HCENTER | Graphics.VCENTER);
            }
            if (selectedPoint == 26) {
                realG.setColor(0xffff00);
                realG.drawRect(barRect[0], barRect[1], barRect[2], barRect[3]);
            }
            // Wraps the message into lines narrower than the canvas and draws them centered in a
            // white rounded box with 5 pixels of side padding.
            if (message != null) {
                Font font = Font.getDefaultFont();
                String remaining = new String(message);
                Vector messageLines = new Vector();
                int lineEnd;
                int messageW = 0;
                while (remaining.length() > 0) {
                    // A remainder that fits becomes the last line. Otherwise the break moves back
                    // from the last space until the prefix fits, and the text after that space
                    // carries on.
                    if (font.stringWidth(remaining) < getWidth()) {
                        if (font.stringWidth(remaining) > messageW) {
                            messageW = font.stringWidth(remaining);
                        }
                        messageLines.addElement(remaining);
                        remaining = new String();
                    } else {
                        lineEnd = remaining.lastIndexOf(' ');
                        while (font.stringWidth(remaining.substring(0, lineEnd)) > getWidth()) {
                            lineEnd = remaining.lastIndexOf(' ', lineEnd - 1);
                        }
                        messageLines.addElement(remaining.substring(0, lineEnd));
                        if (font.stringWidth(remaining.substring(0, lineEnd)) > messageW) {
                            messageW = font.stringWidth(remaining.substring(0, lineEnd));
                        }
                        remaining = remaining.substring(lineEnd + 1);
                    }
                }
                realG.setFont(font);
                realG.setColor(0xffffff);
                // The box width follows the widest line, and its height is one font height per
                // line plus 4.
                int boxX = ((getWidth() - messageW) >> 1) - 5;
                int boxY = ((getHeight() - font.getHeight() * messageLines.size()) >> 1) - 2;
                realG.fillRoundRect(boxX, boxY, messageW + 10, font.getHeight()
                        * messageLines.size() + 4, 3, 3);
                realG.setColor(0);
                realG.drawRoundRect(boxX, boxY, messageW + 10, font.getHeight()
                        * messageLines.size() + 4, 3, 3);
                for (int i = 0; i < messageLines.size(); ++i) {
                    realG.drawString((String) messageLines.elementAt(i), getWidth() >> 1,
                            ((getHeight() - font.getHeight() * messageLines.size()) >> 1)
                            + i * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                }
            }

        } else { // if refreshing highlighting
            // if lastPoint is empty we need to deselect it
            // if it has stones we just redraw them
            if (lastPoint != -1 && lastPoint != 26) {
                if (game.getPoint(lastPoint) == 0) {
                    drawTriangle(realG, lastPoint, pointColor(lastPoint));
                } else {
                    drawPoint(realG, lastPoint);
                }
            }
            if ((selectedPoint != -1 && selectedPoint != 26)) {
                // if we've selected an empty point draw it
                // if it has stones also draw them
                if (game.getPoint(selectedPoint) == 0) {
                    drawTriangle(realG, selectedPoint, pointColor(selectedPoint));
                } else {
                    drawPoint(realG, selectedPoint);
                }
            }
            // The strip has no triangle or stones, so its selection is shown by switching its
            // outline between yellow and black.
            if (selectedPoint == 26 || lastPoint == 26) {
                realG.setColor(selectedPoint == 26 ? 0xffff00 : 0x000000);
                realG.drawRect(barRect[0], barRect[1], barRect[2], barRect[3]);
            }
        }
        // Copies the frame to the screen when it was built in backBuffer.
        if (!isDoubleBuffered()) {
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // The code is cleared before its thread starts, so a later paint does not hand it off
        // again.
        if (pendingAction != 0) {
            byte tmpAction = pendingAction;
            pendingAction = 0;
            (new ActionThread(tmpAction)).start();
        }
    }

    /**
     * Uses the dirty flag as the full-redraw choice and resets it, so paints with no change since
     * the last one can take the partial path.
     */
    protected synchronized final void paint(Graphics g) {
        drawBoard(g, dirty);
        this.dirty = false;
    }

    /**
     * Sweep of the last arc frame drawn.
     */
    private static short lastArcAngle;

    /**
     * Requests a repaint of just point's screen area and marks the canvas dirty, so that area is
     * fully redrawn. 0 and 25 map to trayRect, 26 to barRect, and 1 to 24 to their column on the
     * matching half. -1 requests no area but still sets dirty. With RalreTec_2.repaintWorkaround
     * set, the whole canvas is repainted instead.
     */
    public static void repaintPoint(byte point) {
        if (RalreTec_2.repaintWorkaround) {
            instance.repaint();
            instance.dirty = true;
            return;
        }
        if (point == 0 || point == 25) {
            instance.repaint(instance.trayRect[0], instance.trayRect[1], instance.trayRect[2],
                    instance.trayRect[3]);
        } else if (point == 26) {
            instance.repaint(instance.barRect[0], instance.barRect[1], instance.barRect[2],
                    instance.barRect[3]);
        } else if (point > 0) {
            // Same column lookup as pointCoordinates; points above 12 take the half at coordinate
            // 0 when horizontal and the half past boardLength/2 when vertical.
            int start = (point > 12) ? instance.pointOffsets[point - 13]
                    : instance.pointOffsets[12 - point];
            if (vertical) {
                instance.repaint((point > 12) ? (instance.boardLength / 2) : 0, start,
                        (instance.boardLength / 2), cellSize);
            } else {
                instance.repaint(start, (point > 12) ? 0 : (instance.boardLength / 2),
                        cellSize, (instance.boardLength / 2));
            }
        }
        instance.dirty = true;
    }

    /**
     * Does nothing when neither the point nor the highlight changed. Otherwise it repaints the old
     * and new areas and keeps the old point in lastPoint for the partial redraw.
     */
    public static void selectPoint(byte point, boolean highlighted) {
        if (point != instance.selectedPoint || highlighted != instance.highlighted) {
            repaintPoint(instance.selectedPoint);
            repaintPoint(point);
            instance.lastPoint = instance.selectedPoint;
            instance.selectedPoint = point;
            instance.highlighted = highlighted;
        }
    }

    /**
     * Records and repaints the current selection before clearing it, so its area is redrawn
     * unselected.
     */
    public static void clearSelection() {
        instance.lastPoint = instance.selectedPoint;
        repaintPoint(instance.selectedPoint);
        instance.selectedPoint = -1;
    }

    /**
     * Swaps in the position to draw and requests a full repaint; paintNow makes it finish before
     * returning.
     */
    private static void setGameAndRefresh(Board newGame, boolean paintNow) {
        instance.game = newGame;
        instance.dirty = true;
        instance.repaint();
        if (paintNow) {
            instance.serviceRepaints();
        }
    }

    public static void setGame(Board game) {
        setGameAndRefresh(game, true);
    }

    /**
     * New dice start unflipped, and setFlipped repaints at once.
     */
    public static void setDice(byte[] dice) {
        instance.dice = dice;
        setFlipped(false);
    }

    public static void setFlipped(boolean flip) {
        instance.flipped = flip;
        instance.dirty = true;
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Progress is a percentage, or -1 to hide the arc: 25 gives -90 degrees and 100 gives -360.
     */
    public static void setArcProgress(byte progress) {
        if (progress == -1) {
            instance.arcAngle = -1;
        } else {
            instance.arcAngle = (short) ((progress * -360) / 100);
        }
        // Repaints only when the arc grew by more than 20 degrees or shrank. After -90 was drawn,
        // -100 is skipped and -115 is drawn; -1 is greater than any drawn sweep, so hiding the arc
        // is repainted too.
        if (instance.arcAngle < lastArcAngle - 20 || instance.arcAngle > lastArcAngle) {
            if (RalreTec_2.repaintWorkaround) {
                instance.repaint();
            } else {
                if (vertical) {
                    instance.repaint(arcY, arcX, cellSize, cellSize);
                } else {
                    instance.repaint(arcX, arcY, cellSize, cellSize);
                }
            }
            instance.serviceRepaints();
        }
    }

    /**
     * Receiver of taps; pointerPressed ignores input while it is null.
     */
    private static ComputerPlayer pointListener;

    public static void setListener(ComputerPlayer listener) {
        pointListener = listener;
    }

    /**
     * Converts a tap to a point code: -1 within 14 pixels of either die center, 0 for column 6, 26
     * for columns 13 onward, and 1 to 24 for the point columns.
     */
    protected final void pointerPressed(int mouseX, int mouseY) {
        if (pointListener == null) {
            return;
        }
        // allow for sloppy dicing!
        if ((Math.abs(diceCenters[0][0] - mouseX) < 15 && Math.abs(diceCenters[0][1] - mouseY) < 15)
                || (Math.abs(diceCenters[1][0] - mouseX) < 15 && Math.abs(diceCenters[1][1] - mouseY) < 15)) {
            pointListener.onPointClicked((byte) -1);
        } else {
            int pos = vertical ? mouseY : mouseX;
            // The column is the position across the breadth divided by cellSize.
            if (pos / cellSize == 6) {
                pointListener.onPointClicked((byte) 0); // bar
            } else if (pos / cellSize > 12) {
                pointListener.onPointClicked((byte) 26); // tray
            } else {
                int rawID;
                if (vertical ? mouseX > boardLength >> 1 : mouseY < boardLength >> 1) { // top
                    // Columns 7 to 12 shift down by one to skip column 6. With cellSize 16, a tap
                    // at 120 is column 7 and rawID 6, giving point 19 on the upper half and 6 on
                    // the lower, the same columns drawTriangle uses.
                    rawID = ((pos / cellSize > 6) ? pos / cellSize - 1 : pos / cellSize);
                    pointListener.onPointClicked((byte) (rawID + 13));
                } else {
                    rawID = ((pos / cellSize > 6) ? pos / cellSize - 1 : pos / cellSize);
                    pointListener.onPointClicked((byte) (12 - rawID));
                }
            }
        }
    }

    static {
        // Builds the shared canvas and its geometry when the class loads, so the static setters
        // work at once.
        instance = new BoardCanvas();
        instance.layout();
    }

    public static BoardCanvas getInstance() {
        return instance;
    }

    /**
     * Sets the text drawn centered over the board on full redraws, or removes it when description
     * is null.
     */
    public static void setMessage(String description) {
        message = description;
        instance.dirty = true;
        instance.repaint();
    }
}
