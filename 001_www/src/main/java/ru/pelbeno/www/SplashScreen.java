package ru.pelbeno.www;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas {

    private Image image;
    private int displayHeight;
    private int displayWidth;
    private int displayHeightMiddle;
    private int displayWidthMiddle;
    private Font font;
    private String programName;
    private int programNamePosX;
    private int programNamePosY;
    private String version;
    private int versionPosX;
    private int versionPosY;
    private String loading;
    private int loadingPosX;
    private int loadingPosY;
    private int imagePosX;
    private int imagePosY;

    public SplashScreen() {
        
        // Set first so the sizes read below cover the whole screen.
        setFullScreenMode(true);        
        
        displayHeight = this.getHeight();
        displayWidth = this.getWidth();
        displayHeightMiddle = displayHeight / 2;
        displayWidthMiddle = displayWidth / 2;
        
        
        font =
		Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_BOLD,
			Font.SIZE_SMALL);
        
        // A missing or unreadable image is ignored, and paint then skips it.
        try {
	    image = Image.createImage("/Taxi.png");
        } catch (IOException e) {
        }
        
        programName = "TMDriverJavaME";
        // Positions are computed once here, so a later size change does not move anything.
        programNamePosX = displayWidthMiddle - (font.stringWidth(programName) / 2);
        programNamePosY = (font.getHeight());
        version = "2.4.9";
        versionPosX = displayWidthMiddle - (font.stringWidth(version) / 2);
        versionPosY = (font.getHeight() * 2);
        loading = "Загрузка...";
        loadingPosX = displayWidthMiddle - (font.stringWidth(loading) / 2);
        // Places the loading text two font heights above the bottom edge.
        loadingPosY = (displayHeight - (font.getHeight() * 2));
        // Centers an image taken to be 32 by 32 pixels. On a 240x320 screen it starts at 104,144.
        imagePosX = displayWidthMiddle - 16;
        imagePosY = displayHeightMiddle - 16;
        
    }

    protected void paint(Graphics g) {
        // white background
        g.setColor(0xffffff);
        g.fillRect(0, 0, displayWidth, displayHeight);      
        // text rendering
        g.setFont(font);
        g.setColor(0x000000); // black color

        g.drawString(programName, programNamePosX, programNamePosY,
                Graphics.TOP | Graphics.LEFT);
        g.drawString(version, versionPosX, versionPosY,
                Graphics.TOP | Graphics.LEFT);
        g.drawString(loading, loadingPosX, loadingPosY,
                Graphics.TOP | Graphics.LEFT);
        // image rendering
        if (image != null) {
            g.drawImage(image, imagePosX, imagePosY,
                Graphics.TOP | Graphics.LEFT);
        }
    }
}
