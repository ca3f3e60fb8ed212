package com.fenrador.antrag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

/**
 * Updater Klasse für Antrags Assistent
 */
public class Updater {
	
	/**
	 * Aktuelle Version des Updaters
	 */
	public static final String VERSION = "1.0.1";

	/**
	 * Main Methode
	 * 
	 * @param args Übergebene Kommandozeilenargumente
	 */
	public static void main(String[] args) {
		if(args == null || args.length == 0) {
			//Keine Programmargumente
			return;
		}
		if(!args[0].equals("update")) {
			//Wird nicht aktualisiert
			return;
		}
		File zipFile = new File(args[1]);
		// The timestamp gives each run its own extraction folder, so leftovers from an earlier run
		// are not applied.
		File zipFolder = new File(System.getProperty("java.io.tmpdir"), "aa-update/" + System.currentTimeMillis());
		// On Windows the prefix stays null, so target files resolve against the working directory,
		// because File(null, name) equals File(name).
		String pathPrefix = isWindows() ? null : args[2];
		
		//Updateordner extrahieren
		ZipInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			zipFolder.mkdirs();
			inputStream = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry zipEntry = inputStream.getNextEntry();
			while(zipEntry != null) {
				File updateFile = new File(zipFolder, zipEntry.getName());
				// The separator is appended so that a sibling folder sharing the prefix is
				// rejected. For example, with the folder /tmp/aa-update/123, the entry "../1234/x"
				// resolves to /tmp/aa-update/1234/x, which starts with ".../123" but not with
				// ".../123/".
				if(!updateFile.getCanonicalPath().startsWith(zipFolder.getCanonicalPath() + File.separator)) {
					throw new Exception("Ungültiger Dateipfad '" + zipEntry.getName() + "' im Aktualisierungspaket.");
				}
				outputStream = new FileOutputStream(updateFile);
				int bytesRead;
				byte[] buffer = new byte[1024 * 64];
				// read returns -1 at the end of the current entry, which ends the copy loop.
				while((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.close();
				inputStream.closeEntry();
				
				zipEntry = inputStream.getNextEntry();
			}
			inputStream.close();
			inputStream = null;
		} catch(Throwable t) {
			//Bei Fehler während dem Extrahieren ohne Update neustarten
			if(inputStream != null) {
				try {
					if(outputStream != null) {
						outputStream.close();
					}
					inputStream.closeEntry();
					inputStream.close();
				} catch(Exception ignore) {
					//Ignorieren
				}
			}
			JOptionPane.showMessageDialog(null, "Während des Updates von Antrags Assistent ist ein Fehler aufgetreten! Eventuell ist das Aktualisierungsspaket\n" +
			    "beschädigt oder es wurde bereits gelöscht.\n\n" +
				"Fehlerbeschreibung: " + t.toString() + "\n\n" +
				"Das Programm wird nun in der vorherigen Version gestartet. Bitte versuchen Sie das Update danach erneut.\n\n", "Update Fehler (Updater " + VERSION + ")", JOptionPane.ERROR_MESSAGE);
			// The package is deleted on this failure path too, before the previous version is
			// restarted.
			zipFile.delete();
			purge(zipFolder);
			restartProgram(pathPrefix);
			return;
		}

		//Update anwenden
		File[] updateFiles = zipFolder.listFiles();
		// Only top-level entries of the extraction folder are applied, so the package is expected
		// to be flat.
		if(updateFiles != null && updateFiles.length != 0) {
			ArrayList<UpdateFile> files = new ArrayList<UpdateFile>();
			for(File updateFile : updateFiles) {
				File originalFile = new File(pathPrefix, updateFile.getName());
				File backupFile = new File(pathPrefix, originalFile.getName() + "_original");
				files.add(new UpdateFile(updateFile, originalFile, backupFile));
			}
			// All originals are renamed before any update is moved, and backups are deleted only
			// after every move succeeded, so the rollback below can put back every original.
			try {
				//Originaldateien umbenennen
				for(UpdateFile file : files) {
					rename(file.original, file.backup);
				}
				//Aktualisierte Dateien verschieben
				for(UpdateFile file : files) {
					move(file.updated, file.original);
				}
				//Backup löschen
				for(UpdateFile file : files) {
					file.backup.delete();
				}
			} catch(Exception e) {
				//Bei Fehler Umbenennen der Originaldateien rückgängig machen
				for(UpdateFile file : files) {
					if(!file.updated.exists() && file.backup.exists()) {
						//Bereits verschobene aktualisierte Datei löschen, da renameTo unter Windows nicht überschreibt
						file.original.delete();
					}
					file.backup.renameTo(file.original);
				}
				JOptionPane.showMessageDialog(null, "Während des Updates von Antrags Assistent ist ein Fehler aufgetreten! Eventuell kann eine zu aktualisierende\n" +
						"Datei nicht ersetzt werden, da diese noch in Verwendung ist.\n\n" +
					    "Fehlerbeschreibung: " + e.getMessage() + "\n\n" +
						"Der vorherige Zustand des Programms wurde wiederhergestellt und das Programm wird nun in der vorherigen\n" +
					    "Version gestartet. Bitte versuchen Sie das Update danach erneut.\n\n", "Update Fehler (Updater " + VERSION + ")", JOptionPane.ERROR_MESSAGE);
			}
		}
		
		//Aufräumen
		zipFile.delete();
		purge(zipFolder);
		restartProgram(pathPrefix);
	}
	
	/**
	 * Benennt eine Quelldatei in eine Zieldatei um und wartet dabei bis diese verfügbar ist
	 * 
	 * @param source Quelldatei
	 * @param target Zieldatei
	 * @throws Exception Wenn die Datei nicht umbenannt werden konnte
	 */
	private static void rename(File source, File target) throws Exception {
		// 70 attempts at 100 ms each wait about 7 seconds for a locked file to be released.
		for(int i = 0; i < 70; i++) {
			// A missing original counts as success. No backup exists then, and its rollback rename
			// simply fails.
			if(!source.exists()) {
				//Datei nicht mehr vorhanden
				return;
			} else if(source.renameTo(target)) {
				//Datei umbenannt komplett
				return;
			} else {
				//Bis zu 7 Sekunden warten bis Datei verfügbar
				try { Thread.sleep(100); } catch(Throwable t) { }
			}
		}
		throw new Exception("Originale Datei '" + source.getName() + "' konnte nicht für Backup umbenannt werden. Eventuell\n" +
			"ist noch eine weitere Instanz von Antrags Assistent geöffnet.");
	}
	
	/**
	 * Verschiebt eine Quelldatei an den Zielort
	 * 
	 * @param source Quelldatei
	 * @param target Zieldatei
	 * @throws Exception Wenn die Datei nicht an den Zielort verschoben werden konnte
	 */
	private static void move(File source, File target) throws Exception {
		if(!source.exists()) {
			throw new Exception("Aktualisierte Datei '" + source.getName() + "' konnte nicht mehr gefunden werden. Eventuell\n" +
				"wurde diese bereits von einem Virenscanner gelöscht.");
		}
		if(!source.renameTo(target)) {
			throw new Exception("Aktualisierte Datei '" + source.getName() + "' konnte nicht an den Zielort verschoben werden.");
		}
	}
	
	/**
	 * Löscht einen Ordner inkl. aller Unterordner und Dateien
	 * 
	 * @param file Ordner zum Löschen
	 */
	private static void purge(File file) {
		File[] files = file.listFiles();
		if(files != null) {
			for(File f : files) {
				purge(f);
			}
		}
		file.delete();
	}
	
	/**
	 * Startet das Programm Antrags Assistent neu
	 * 
	 * @param pathPrefix Pfadpräfix unter macOS, null bei Windows
	 */
	private static void restartProgram(String pathPrefix) {
		try {
			if(isWindows()) {
				Runtime.getRuntime().exec("Antrags Assistent.exe");
			} else {
				// Files written through FileOutputStream carry no execute bit, so the launcher has
				// to be marked executable again after an update.
				if(!new File(pathPrefix, "Antrags Assistent").setExecutable(true)) {
					JOptionPane.showMessageDialog(null, "Die ausführbare Datei von Antrags Assistent konnte nicht als ausführbar markiert werden\n" +
						"und kann deshalb nicht gestartet werden. Bitte versuchen Sie es manuell.", "Update Fehler (Updater " + VERSION + ")", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The prefix is concatenated without a separator, so it must end with one for the
				// relative path to the app bundle to resolve.
				Runtime.getRuntime().exec(new String[] { "open", "-n", pathPrefix + "../../../Antrags Assistent.app" });
			}
		} catch(Exception e) {
			JOptionPane.showMessageDialog(null, "Antrags Assistent konnte nicht automatisch gestartet werden. Bitte versuchen Sie es manuell.\n\n" +
				"Fehlerbeschreibung: " + e.getMessage(), "Update Fehler (Updater " + VERSION + ")", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Gibt an, ob das System Windows ist
	 * 
	 * @return true wenn Windows, false wenn Mac OS X
	 */
	private static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().contains("win");
	}

	/**
	 * Interne Klasse zur Verwaltung der zum Update behilflichen Dateien
	 */
	private static class UpdateFile {
		public File original;
		public File backup;
		public File updated;

		/**
		 * Konstruktor
		 * 
		 * @param updated Neue Datei
		 * @param original Originale Datei
		 * @param backup Backup Datei
		 */
		public UpdateFile(File updated, File original, File backup) {
			this.updated = updated;
			this.original = original;
			this.backup = backup;
		}
	}

}
