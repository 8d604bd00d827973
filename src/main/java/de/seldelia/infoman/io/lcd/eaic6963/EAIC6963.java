package de.seldelia.infoman.io.lcd.eaic6963;

import de.seldelia.infoman.io.impl.BinaryProtocolImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** do the communication with the <code>IOSystem</code>.
 */
public class EAIC6963 extends BinaryProtocolImpl {
    private static final Log log = LogFactory.getLog(EAIC6963.class);

    public static final int SET            = 0x01;
    public static final int DELETE         = 0x02;
    public static final int INVERSE        = 0x03;
    public static final int REPLACE        = 0x04;
    public static final int INVERSE_REPLACE= 0x05;

    public static final int TM_LEFT  = 'L';
    public static final int TM_RIGHT = 'R';
    public static final int TM_TOP   = 'O';
    public static final int TM_DOWN  = 'U';

    public static final int CLEAR_WHITE   = 'L';
    public static final int CLEAR_INVERSE = 'I';
    public static final int CLEAR_BLACK   = 'S';

    /**
     * Create a new <i>IOSystem</i> interface.
     */
    public EAIC6963() {
        super(log);
    }

    /**
     * CLEAR <i>[white, inverse, black]</i>
     * Clears the entire display.
     *
     * @param clear parameter of clear specification
     *
     * @exception  IllegalArgumentException if the CLEAR parameter is wrong.
     */
    public void clear(int clear) throws IOException {
        checkClear(clear);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('D');
        cmd.write(clear);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /** close the device system. */
    public void close() {
        stopReading();
    }

    /**
     * DELETE <i>[from X1, Y1 to X2, Y2]</i>
     * Replaces all pixel within the selected area with 0.
     *
     * @param x1 - start x-pos
     * @param y1 - start y-pos
     * @param x2 - end x-pos
     * @param y2 - end y-pos
     */
    public void delete(int x1, int y1, int x2, int y2) throws IOException {
        boxCommandWithoutResponse('L', x1, y1, x2, y2);
    }

    /**
     * DRAW BOX <i>[from X1, Y1 to X2, Y2, Pattern]</i>
     */
    public void drawBox(int x1, int y1, int x2, int y2, int pattern) throws IOException {
        boxCommandWithoutResponse('O', x1, y1, x2, y2, pattern);
    }

    /**
     * DRAW CHAR <i>[at X, Y, Char]</i>
     */
    public void drawChar(int x, int y, char c) throws IOException {
        checkCoordinates(x, y);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('A');
        cmd.write(x);
        cmd.write(y);
        cmd.write(c);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /**
     * DRAW IMAGE <i>[at X1, Y1]</i>
     */
    public void drawImage(int x1, int y1, byte[] image) throws IOException {
        checkCoordinates(x1, y1);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('U');
        cmd.write(x1);
        cmd.write(y1);
        cmd.write(image);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /**
     * LINE <i>[to X1, Y1]</i>
     * Connects the current position with the given coordinates.
     */
    public void drawLine(int x1, int y1) throws IOException {
        checkCoordinates(x1, y1);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('W');
        cmd.write(x1);
        cmd.write(y1);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /**
     * LINE <i>[from X1, Y1 to X2, Y2]</i>
     */
    public void drawLine(int x1, int y1, int x2, int y2) throws IOException {
        boxCommandWithoutResponse('G', x1, y1, x2, y2);
    }

    /**
     * DRAW PIXEL <i>[at X, Y]</i>
     */
    public void drawPoint(int x, int y) throws IOException {
        checkCoordinates(x, y);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('P');
        cmd.write(x);
        cmd.write(y);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /**
     * DRAW ROUND BOX
     * <i>[from X1, Y1 to X2, Y2]</i>
     */
    public void drawRoundBox(int x1, int y1, int x2, int y2) throws IOException {
        boxCommandWithoutResponse('N', x1, y1, x2, y2);
    }

    /**
     * DRAW ROUND BOX <i>[from X1, Y1 to X2, Y2, Pattern]</i>
     */
    public void drawRoundBox(int x1, int y1, int x2, int y2, int pattern) throws IOException {
        boxCommandWithoutResponse('J', x1, y1, x2, y2, pattern);
    }

    /**
     * DRAW ROUND FRAME
     * <i>[from X1, Y1 to X2, Y2]</i>
     */
    public void drawRoundRect(int x1, int y1, int x2, int y2) throws IOException {
        boxCommandWithoutResponse('R', x1, y1, x2, y2);
    }

    /**
     * DRAW STRING <i>[at X, Y, String]</i>
     * The string is sent terminated by a 0 byte.
     */
    public void drawString(int x, int y, String text) throws IOException {
        checkCoordinates(x, y);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('Z');
        cmd.write(x);
        cmd.write(y);
        cmd.write(text.getBytes());
        cmd.write(0);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /** FILL <i>[from X1, Y1 to X2, Y2, Pattern]</i>
     */
    public void fill(int x1, int y1, int x2, int y2, int pattern) throws IOException {
        boxCommandWithoutResponse('M', x1, y1, x2, y2, pattern);
    }

    /** FILL <i>[from X1, Y1 to X2, Y2]</i>
     */
    public void fill(int x1, int y1, int x2, int y2) throws IOException {
        boxCommandWithoutResponse('S', x1, y1, x2, y2);
    }

    /** query the display and return its response
     */
    public byte[] getDisplay() throws IOException {
        return writeCommand(new byte[] { '?'});
    }

    /** getHardcopy [from X1, Y1 to X2, Y2]
     * 
     * get hardcopy of display data
     */
    public byte[] getHardcopy(int x1, int y1, int x2, int y2) throws IOException  {
        return boxCommandWithResponse('H', x1, y1, x2, y2);
    }

    /** INVERT <i>[from X1, Y1 to X2, Y2]</i>
     */
    public void invert(int x1, int y1, int x2, int y2) throws IOException {
        boxCommandWithoutResponse('I', x1, y1, x2, y2);
    }

    /** isPort [at Port]
     * reads the status of the given port
     */
    public boolean isPort(int port) throws IOException {
        checkPort(port);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('X');
        cmd.write(port);
        
        byte[] resp = writeCommand(cmd.toByteArray());
        if (resp.length >= 1)
            return (resp[0] != 0x00);
        else
            throw new IOException("unexpected empty response");
    }

    /** open the device system for use. */
    public void open() {
        startReading();
    }

    /** Define the blink range.
     * <i>Q D Xa Ya Xe Ye</i>
     */
    public void setBlinkBox(int xa, int ya, int xe, int ye) throws IOException {
        checkCoordinates(xa, ya);
        checkCoordinates(xe, ye);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('Q');
        cmd.write('D');
        cmd.write(xa);
        cmd.write(ya);
        cmd.write(xe);
        cmd.write(ye);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /**
     * <i>Q M I</i>
     */
    public void setBlinkInvers() throws IOException {
        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('Q');
        cmd.write('M');
        cmd.write('I');
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /**
     * <i>Q Z Time</i>
     * Set the blink time.
     *
     * the parameter <i>[Time]</i> must be in the range 0 - 15
     */
    public void setBlinkTime(int time) throws IOException {
        checkBlinkTime(time);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('Q');
        cmd.write('Z');
        cmd.write(time);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /** config the controller. */
    public void setController(int controller, boolean one_of_many) throws IOException {
        checkController(controller);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('K');
        if (one_of_many) {
            cmd.write('S');
        } else {
            cmd.write('D');
        }
        cmd.write(controller);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /** SETUP <i>[Width, Height, Display-Adr-Lo, Display-Adr-Hi]</i>
     *
     *  <i>Width</i>  = pixelwidth [64..256], a width of 256 is sent as 0
     *  <i>Height</i>  = pixelheight [16..128]
     */
    public void setDisplay(int width, int height, int adrLO, int adrHI) throws IOException {
        checkDisplaySize(width, height);

        if (width == 256)
            width = 0x00;
       
        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('!');
        cmd.write(width);
        cmd.write(height);
        cmd.write(adrLO);
        cmd.write(adrHI);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /**
     * SETUP FONT <i>[Font, dx, dy]</i>
     *
     * <i>Font</i> in [1..3], <i>dx, dy</i> in [1..8]
     */
    public void setFont(int font, int width, int height) throws Exception {
        checkFontParameter(font, width, height);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('F');
        cmd.write(font);
        cmd.write(width);
        cmd.write(height);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /**
     * SETUP MODE <i>[mode]</i>
     */
    public void setMode(int textmode) throws IOException {
        checkMode(textmode);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('V');
        cmd.write(textmode);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /**
     * <i>Y Portnr Status</i>
     *
     * Defined Output at Pin
     */
    public void setPort(int port, boolean status) throws IOException {
        checkPort(port);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('Y');
        cmd.write(port);
        if(status) {
            cmd.write(1);
        } else {
            cmd.write(0);
        }
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /**
     * <i>Setup text Mode [Direction, mode, Pattern].</i>
     *
     * <i>Direction</i> R  cursor in the text mode to the right
     *       O move cursor up text mode
     *       U cursor in the text mode down
     *       L  cursor in the text mode left
     */
    public void setTextMode(int direction, int mode, int pattern) throws IOException {
        checkTextModeDirection(direction);
        checkMode(mode);
        checkPattern(pattern);

        ByteArrayOutputStream cmd =  new ByteArrayOutputStream();
        cmd.write('T');
        cmd.write(direction);
        cmd.write(mode);
        cmd.write(pattern);
        writeCommandWithoutResponse(cmd.toByteArray());
    }

    /** send a box command and return the response */
    protected byte[] boxCommandWithResponse(int cmd, int x1, int y1, int x2, int y2) throws IOException  {
        checkCoordinates(x1, y1);
        checkCoordinates(x2, y2);

        ByteArrayOutputStream buffer =  new ByteArrayOutputStream();
        buffer.write(cmd);
        buffer.write(x1);
        buffer.write(y1);
        buffer.write(x2);
        buffer.write(y2);
        return writeCommand(buffer.toByteArray());
    }

    protected void boxCommandWithoutResponse(int cmd, int x1, int y1, int x2, int y2) throws IOException {
        checkCoordinates(x1, y1);
        checkCoordinates(x2, y2);

        ByteArrayOutputStream buffer =  new ByteArrayOutputStream();
        buffer.write(cmd);
        buffer.write(x1);
        buffer.write(y1);
        buffer.write(x2);
        buffer.write(y2);
        writeCommandWithoutResponse(buffer.toByteArray());
    }

    protected void boxCommandWithoutResponse(int cmd, int x1, int y1, int x2, int y2, int pattern) throws IOException {
        checkCoordinates(x1, y1);
        checkCoordinates(x2, y2);
        checkPattern(pattern);

        ByteArrayOutputStream buffer =  new ByteArrayOutputStream();
        buffer.write(cmd);
        buffer.write(x1);
        buffer.write(y1);
        buffer.write(x2);
        buffer.write(y2);
        buffer.write(pattern);
        writeCommandWithoutResponse(buffer.toByteArray());
    }

    protected void checkBlinkTime(int time) {
        if((time < 0)||(time > 15))
            throw new IllegalArgumentException("unkown blink time [0..15]");
    }

    protected void checkClear(int clear) {
        switch (clear) {
            case 'L' :  break; // white
            case 'I' :  break; // inverse
            case 'S' :  break; // black
            default:
                throw new IllegalArgumentException("unkown clear parameter");
        }
    }

    protected void checkController(int controller) {
        if((controller < 0) || (controller > 3)) {
            if(controller == 0xFF)
                ; // 255 is accepted as well
            else
                throw new IllegalArgumentException("unkown controller address [0..3,255]");
        }
    }

    // no range check for coordinates
    protected void checkCoordinates(int x1, int y1) {
    }

    protected void checkDisplaySize(int xe, int ye) {
        if((xe < 64) || (xe > 256))
            throw new IllegalArgumentException("unkown display width [64..256]");
        if((ye < 16) || (ye > 128))
            throw new IllegalArgumentException("unkown display height [16..128]");
    }

    protected void checkFontParameter(int font, int xe, int ye) {
        if((font < 1) || (font > 3))
            throw new IllegalArgumentException("unkown font [1..3]");
        if((xe < 1) || (xe > 8))
            throw new IllegalArgumentException("unkown font width [1..8]");
        if((ye < 1) || (ye > 8))
            throw new IllegalArgumentException("unkown font height [1..8]");
    }

    protected void checkMode(int textmode) {
        switch (textmode) {
            case 1 :
            case 2 :
            case 3 :
            case 4 :
            case 5 :
                break;
            default:
                throw new IllegalArgumentException("unkown mode");
        }
    }

    protected void checkPattern(int pattern) {
        if((pattern < 0) || (pattern > 7))
            throw new IllegalArgumentException("unkown pattern [0..7]");
    }

    protected void checkPort(int port) {
        if((port < 0) || (port > 7))
            throw new IllegalArgumentException("unkown port number [0..7]");
    }

    protected void checkTextModeDirection(int direction) {
        switch (direction) {
            case TM_RIGHT :  break;
            case TM_TOP   :  break;
            case TM_DOWN  :  break;
            case TM_LEFT  :  break;
            default:
                throw new IllegalArgumentException("unkown text mode direction");
        }
    }
}
