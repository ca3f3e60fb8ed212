/*
 * Tests Updater.main as it is called with "update", a package path and an install folder ending in
 * a separator, against a temporary folder laid out like a macOS app bundle. setUp fills the folder
 * with an old app.jar, a config file and a shell launcher that writes its version into a marker
 * file. A Swing timer records and closes every modal dialog so that main can return. Each test
 * then checks the installed files, the aa-update folder under java.io.tmpdir, the recorded dialogs
 * and which launcher version ran.
 */
package com.fenrador.antrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests des Updaters, aufgerufen wie von Antrags Assistent, auf einer Installation im Aufbau des macOS-Bundles
 */
public class UpdaterTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Titel und Meldung jedes angezeigten Dialogs
	 */
	private final List<String> dialogs = new CopyOnWriteArrayList<String>();
	/**
	 * Fires every 50 ms on the event dispatch thread; it must be started before main runs, or an
	 * error dialog would block the test.
	 */
	private Timer dialogWatcher;
	private File folder;
	private File marker;

	@Before
	public void setUp() throws Exception {
		//Modale Dialoge festhalten und schließen, damit main zurückkehrt
		dialogWatcher = new Timer(50, e -> {
			for(Window window : Window.getWindows()) {
				if(window instanceof JDialog && window.isShowing()) {
					// Relies on the dialog's first content component being a JOptionPane, as it is
					// in dialogs built by JOptionPane.
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					dialogs.add(((JDialog) window).getTitle() + ": " + pane.getMessage());
					window.dispose();
				}
			}
		});
		dialogWatcher.start();
		folder = new File(temp.getRoot(), "Antrags Assistent.app/Contents/MacOS");
		folder.mkdirs();
		// Lies outside the install folder, so the exact listing check in
		// appliesUpdateAndStartsNewVersion does not see it.
		marker = new File(temp.getRoot(), "gestartet");
		write(new File(folder, "app.jar"), "alt");
		write(new File(folder, "config.txt"), "alte Konfiguration");
		write(new File(folder, "Antrags Assistent"), launcher("alt"));
	}

	@After
	public void tearDown() {
		dialogWatcher.stop();
	}

	@Test
	public void appliesUpdateAndStartsNewVersion() throws Exception {
		// Snapshot taken before the update, so a later comparison shows that the update left no
		// extraction folder behind.
		Set<String> extractions = extractions();
		File zip = zip("app.jar", "neu", "Antrags Assistent", launcher("neu"), "neu.txt", "neue Datei");
		update(zip);
		assertEquals("neu", installed("app.jar"));
		assertEquals(launcher("neu"), installed("Antrags Assistent"));
		assertEquals("neue Datei", installed("neu.txt"));
		assertEquals("alte Konfiguration", installed("config.txt"));
		// The listing must match exactly, so any leftover backup or temporary file fails the test.
		assertEquals(new HashSet<String>(Arrays.asList("app.jar", "Antrags Assistent", "neu.txt", "config.txt")), new HashSet<String>(Arrays.asList(folder.list())));
		assertFalse(zip.exists());
		assertEquals(extractions, extractions());
		assertTrue(new File(folder, "Antrags Assistent").canExecute());
		assertEquals(Collections.emptyList(), dialogs);
		assertStarted("neu");
	}

	@Test
	public void missingPackageStartsPreviousVersion() throws Exception {
		File zip = new File(temp.getRoot(), "fehlt.zip");
		update(zip);
		assertDialog(zip.getPath());
		assertUntouched();
		assertStarted("alt");
	}

	@Test
	public void refusesEntryOutsideExtractionFolder() throws Exception {
		File zip = zip("app.jar", "neu", "../escape.txt", "draußen");
		update(zip);
		assertDialog("Ungültiger Dateipfad '../escape.txt'");
		// Looks where "../escape.txt" would land if it were extracted one level below aa-update.
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "aa-update/escape.txt").exists());
		assertUntouched();
		assertFalse(zip.exists());
	}

	@Test
	public void restoresOriginalsWhenFileCannotBeReplaced() throws Exception {
		//Die zuletzt umbenannte Datei sperren, damit die vorher umbenannten zurückbenannt werden müssen
		String[] names = folder.list();
		// Takes the last name listed, which the comment above relies on being renamed last.
		String blocked = names[names.length - 1];
		// A directory already at the backup name makes the rename fail, and the file inside keeps
		// that directory non-empty.
		new File(folder, blocked + "_original").mkdir();
		write(new File(folder, blocked + "_original/gesperrt"), "");
		update(zip("app.jar", "neu", "config.txt", "neue Konfiguration", "Antrags Assistent", launcher("neu")));
		assertDialog("Originale Datei '" + blocked + "' konnte nicht für Backup umbenannt werden");
		assertUntouched();
	}

	@Test
	public void reportsMissingLauncherAfterUpdate() throws Exception {
		// The package below has no launcher, so app.jar is replaced but there is no launcher file
		// to mark as executable.
		new File(folder, "Antrags Assistent").delete();
		update(zip("app.jar", "neu"));
		assertDialog("konnte nicht als ausführbar markiert werden");
		assertEquals("neu", installed("app.jar"));
	}

	@Test
	public void doesNothingWithoutUpdateCommand() throws Exception {
		File zip = zip("app.jar", "neu");
		Updater.main(new String[0]);
		// Only the "update" command acts, so an empty call and a "start" call must leave the
		// files, the package and the dialog list unchanged.
		Updater.main(new String[] { "start", zip.getPath(), folder.getPath() + File.separator });
		assertUntouched();
		assertTrue(zip.exists());
		assertEquals(Collections.emptyList(), dialogs);
	}

	private void update(File zip) {
		Updater.main(new String[] { "update", zip.getPath(), folder.getPath() + File.separator });
	}

	private String launcher(String version) {
		// echo adds a newline, which is why assertStarted expects version + "\n". The marker path
		// is single-quoted because the temporary path may contain spaces.
		return "#!/bin/sh\necho " + version + " > '" + marker + "'\n";
	}

	/**
	 * Arguments alternate between entry name and content; an odd count throws an
	 * ArrayIndexOutOfBoundsException. The fixed name means only one package can be built per test.
	 */
	private File zip(String... namesAndContents) throws Exception {
		File zip = temp.newFile("update.zip");
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for(int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	private Set<String> extractions() {
		String[] names = new File(System.getProperty("java.io.tmpdir"), "aa-update").list();
		// list() returns null when aa-update does not exist, and that case counts as empty.
		return new HashSet<String>(names == null ? Collections.<String>emptyList() : Arrays.asList(names));
	}

	private void assertDialog(String text) {
		assertEquals(1, dialogs.size());
		// Each error dialog title carries the updater version, for example "Update Fehler (Updater
		// 1.0.1): ", followed by the message.
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("Update Fehler (Updater 1.0.1): ") && dialogs.get(0).contains(text));
	}

	private void assertUntouched() throws Exception {
		assertEquals("alt", installed("app.jar"));
		assertEquals("alte Konfiguration", installed("config.txt"));
		assertEquals(launcher("alt"), installed("Antrags Assistent"));
	}

	private void assertStarted(String version) throws Exception {
		String started = "";
		// The launcher runs in a separate process, so the loop polls up to 50 times at 100 ms,
		// about 5 seconds, before failing.
		for(int i = 0; i < 50 && !started.equals(version + "\n"); i++) {
			Thread.sleep(100);
			started = marker.exists() ? read(marker) : "";
		}
		assertEquals(version + "\n", started);
	}

	private String installed(String name) throws Exception {
		return read(new File(folder, name));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File file, String content) throws Exception {
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

}
