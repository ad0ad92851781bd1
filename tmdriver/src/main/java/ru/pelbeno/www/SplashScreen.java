package ru.pelbeno.www;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Заставка.
 */
public class SplashScreen extends Canvas {

	/**
	 * Изображение.
	 */
	private Image image;

	/**
	 * Высота экрана.
	 */
	private int displayHeight;

	/**
	 * Ширина экрана.
	 */
	private int displayWidth;

	/**
	 * Середина экрана по высоте.
	 */
	private int displayHeightMiddle;

	/**
	 * Середина экрана по ширине.
	 */
	private int displayWidthMiddle;

	/**
	 * Шрифт.
	 */
	private Font font;

	/**
	 * Информационное сообщение при запуске.
	 */
	private String startInfo;

	/**
	 * Позиция информационного сообщения при запуске.
	 */
	private int startInfoPos;

	/**
	 * Сообщение о загрузке.
	 */
	private String loading;

	/**
	 * Левая точка сообщения о загрузке.
	 */
	private int loadingPosX;

	/**
	 * Верхняя точка сообщения о загрузке.
	 */
	private int loadingPosY;

	/**
	 * Левая точка изображения.
	 */
	private int imagePosX;

	/**
	 * Верхняя точка изображения.
	 */
	private int imagePosY;

	public SplashScreen() {
		// Full-screen mode is set first because getHeight and getWidth report the area for the
		// current mode.
		this.setFullScreenMode(true);
		this.displayHeight = this.getHeight();
		this.displayWidth = this.getWidth();
		this.displayHeightMiddle = this.displayHeight / 2;
		this.displayWidthMiddle = this.displayWidth / 2;

		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);

		try {
			// If the image cannot be loaded it stays null and paint skips it.
			this.image = Image.createImage("/Taxi.png");
		} catch (IOException e) {
		}

		this.startInfo = "TMDriver 1.61.3";
		// Centres the text: width 240 and text width 100 give x = 120 - 50 = 70.
		this.startInfoPos = this.displayWidthMiddle
				- this.font.stringWidth(this.startInfo) / 2;

		this.loading = "Загрузка...";
		this.loadingPosX = this.displayWidthMiddle
				- this.font.stringWidth(this.loading) / 2;
		// Two font heights above the bottom: height 320 and font height 16 give y = 288.
		this.loadingPosY = this.displayHeight - font.getHeight() * 2;

		// Offsets of 16 centre the image only when it is 32 by 32 pixels.
		this.imagePosX = this.displayWidthMiddle - 16;
		this.imagePosY = this.displayHeightMiddle - 16;
	}

	/** Рисуем все, что есть. */
	protected void paint(Graphics g) {
		// The whole screen is filled first because paint must cover every pixel.
		g.setColor(0xffffff);
		g.fillRect(0, 0, this.displayWidth, this.displayHeight);

		g.setFont(this.font);
		g.setColor(0x000000);
		g.drawString(this.startInfo, this.startInfoPos, this.font.getHeight(),
				Graphics.LEFT | Graphics.TOP);
		g.drawString(this.loading, this.loadingPosX, this.loadingPosY,
				Graphics.LEFT | Graphics.TOP);
		if (image != null) {
			g.drawImage(image, this.imagePosX, this.imagePosY, Graphics.LEFT
					| Graphics.TOP);
		}
	}
}
