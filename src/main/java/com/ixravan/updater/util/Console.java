package com.ixravan.updater.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.Ansi.Color;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Console output in colours, optionally logged, and console input.
 */
public class Console {
	private static Logger log = LoggerFactory.getLogger(Console.class);
	private static boolean colorful = true;
	/**
	 * One reader for the whole run, so piped answers are not lost between calls.
	 */
	private static BufferedReader reader;

	public static void setLogger(Class<?> clazz) {
		log = LoggerFactory.getLogger(clazz);
	}

	public static void setColorful(boolean colorful) {
		Console.colorful = colorful;
	}

	public static void print(String text, Color color) {
		System.out.print(colorful ? Ansi.ansi().fg(color).a(text).reset().toString() : text);
	}

	public static void println(String text, Color color) {
		print(text, color);
		System.out.println();
	}

	public static void println() {
		System.out.println();
	}

	public static void printLog(String text, Color color) {
		print(text, color);
		log.info(text);
	}

	public static void printlnLog(String text, Color color) {
		println(text, color);
		log.info(text);
	}

	public static void flush() {
		System.out.flush();
	}

	/**
	 * Reset the ANSI attributes
	 */
	public static void reset() {
		if (colorful) {
			System.out.print(Ansi.ansi().reset());
		}
	}

	/**
	 * Read a line, or the default value when it is empty
	 */
	public static String read(String def) throws IOException {
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		}

		return StringUtils.defaultIfEmpty(StringUtils.trim(reader.readLine()), def);
	}

	/**
	 * Read a password without echo where there is a console, or the default value when it is empty
	 */
	public static String readPassword(String def) throws IOException {
		java.io.Console console = System.console();

		if (console == null) {
			return read(def);
		} else {
			char[] pass = console.readPassword();
			return pass == null || pass.length == 0 ? def : new String(pass);
		}
	}
}
