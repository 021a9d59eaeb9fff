package letto.config.application;
import at.letto.dto.enums.ConfigTyp;
import daten.database.GlobalConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import letto.Conf;

/**
 * Beinhaltet Konfigurations-Daten der Applikation
 */
@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

    /**
     * Outer key is an Integer and inner key is the config name. The whole map is replaced by
     * GlobalConfig.load in initSetup, not merged. ConcurrentHashMap lets the application-scoped
     * bean be read from several requests at once, and it rejects null keys and null values.
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();

    /**
     * Injected by the container. It runs the cleanup query and is passed to GlobalConfig.load.
     */
    @PersistenceContext
    private EntityManager em;

    // ============================================================================================================================================
    //
    // setup
    //
    // ============================================================================================================================================

    /** Setup nach dem loslaufen */
    public void initSetup() {
        // Alte Einträge mit leerem Inhalt / leeren Schulen und auch doppelte Einteliungen korrigieren
        Map<String, List<GlobalConfig>> groups = em.createQuery("select c from GlobalConfig c where c.schule is null", GlobalConfig.class).getResultStream().collect(Collectors.groupingBy(GlobalConfig::getName));
        // Only global entries with no school are cleaned up; entries bound to a school are left
        // alone. Each name here is non-null, because Collectors.groupingBy throws on a null
        // classifier key, so a row with a null name would already have failed the collect above.
        for (String name: groups.keySet()) {
            // First pass over one name: drop every entry without text.
            Iterator<GlobalConfig> iterator = groups.get(name).iterator();
            // Walks the group list once; entries are removed while walking, through the iterator
            // only.
            while (iterator.hasNext()) {
                // Each entry is inspected for its text before anything is merged.
                GlobalConfig config = iterator.next();
                // Null and empty texts are dropped in this first pass, before the merge below.
                // Because of that, every entry the merge reaches has a non-null text, and
                // getText().equals("0") cannot meet a null. Merging first would put a null text
                // into that comparison.
                if (config.getText() == null || config.getText().isEmpty()) {
                    // An entry with null or empty text is handed to delete and also dropped from
                    // the group list on the next line.
                    delete(config);
                    // Removing through the iterator keeps the group list in step with the
                    // deletions, so the size check below counts only entries that still have text.
                    // Removing from the list directly while iterating would throw
                    // ConcurrentModificationException.
                    iterator.remove();
                }
            }
            // After the first pass this list can be empty, if every entry for the name had an
            // empty text. It can also hold exactly one entry. In both cases the size check below
            // skips the merge and nothing more is done for the name.
            List<GlobalConfig> list = groups.get(name);
            // Only names that still have two or more entries with text are merged; a single
            // remaining entry stays as it is.
            if (list.size()>1) {
                // A fresh iterator is needed because the first one is already exhausted by the
                // pass above.
                iterator = list.iterator();
                // The first entry left in the list becomes the one that is kept. The query sets no
                // order, so which row survives is whatever order the database returns.
                GlobalConfig main = iterator.next();
                // Every entry after the survivor is a duplicate of the same name.
                while (iterator.hasNext()) {
                    // Each duplicate's text was non-empty in the first pass, so it can be compared
                    // directly.
                    GlobalConfig config = iterator.next();
                    // Only BOOLEAN entries are merged. For every other type the duplicate's text
                    // is thrown away and the survivor keeps its own value unchanged.
                    if (config.getTyp().equals(ConfigTyp.BOOLEAN)) {
                        // Any remaining duplicate whose text is not "0" turns the survivor into
                        // "1", so a single true value wins. For example, if the survivor holds "0"
                        // and the duplicates hold "0" and "1", the survivor ends up with "1". The
                        // survivor's text is only ever raised to "1" here, never lowered to "0",
                        // so a survivor that already holds "1" keeps it even when every duplicate
                        // is "0".
                        if (!config.getText().equals("0")) main.setText("1");
                    }
                    // Every entry after the first is handed to delete, whether it was merged or
                    // not. This cleanup runs before the reload below, so conf is rebuilt only
                    // after all duplicates have been handed to delete.
                    delete(config);
                    // Shrinks the list to the survivor, so after this loop the list for the name
                    // holds exactly one entry.
                    iterator.remove();
                }
            }

        }

        // alles neu laden
        conf = GlobalConfig.load(em);

        // Konstantenkonfiguration
        String moodleMac = new BufferedReader(new InputStreamReader(Conf.getResourceAsStream("moodle.mac"))).lines().collect(Collectors.joining("\n"));
        // Every single quote is doubled before storing. For example, "a'b" is stored as "a''b", so
        // anyone reading moodle.mac gets the doubled form and not the raw resource text.
        // replaceAll takes a regex, but a plain apostrophe has no special meaning there.
        moodleMac = moodleMac.replaceAll("'", "''");

        set("moodle.mac", moodleMac, false, false, "Package-Daten, die für Maxima geladen werden sollen", true);
        set("pathProjektAbgaben", "/opt/letto/projekt/", false, false,"Pfad, unter dem Projekt-Abgaben von Schülern gespeichert werden", true);
        set("pathUserPhotos", "/opt/letto/images/photos/", false, false, "Pfad, unter dem Fotos von Schülern unter ihrer Sokrates-ID gespeichert sind",true);
        set("pathImages", "/opt/letto/images/", false, false, "Pfad, unter dem die Dateien der Testfragen gespeichert sind",true);
        set("webPathImages", "/images/", false, false, "Webpfad, unter dem die Dateien aufrufbr sind",true);
        set("pathDatabaseBackup", "/opt/letto/backup/", false, false, "Pfad, unter dem Datenbank-Backups gespeichert werden", true);
        set("schuelerPhoto", "SokratesID", false, false,"Import von Schüler-Bildern nach Sokrates-ID oder Voname.Nachname",true);
        set("configFile", "/opt/letto/config.json", false, false, "Konfigurationsdatei für globale Einstellungen", true, null, true);
        set("maximaPath", "maxima", false, false, "Anwendungspfad von Maxima", true, null, true);
        set("javascriptWebPath", "/js/", false, false, "Web-Pfad, unter dem die lokale Javascript-Library verfügbar ist", true, null, true);
        set("javascriptFilesystemPath", "/opt/letto/js/", false, false, "Pfad zu lokalem Javascript-Verzeichnis", true, null, true);
        set("BewertungsGruppen", "Prüfung;Hausübung;Mitarbeit;Referat", false, false, "Mögliche Gruppierungen von Beurteilungen", true);
        set("pluginpath", "/opt/letto/plugins", false, false,  "Pfad für Plugins am Server", true, null, true);

        set("userBewertungen", "", true, false,  "Beurteilungen für User, wird für jeden User überschrieben", true);

        set("addLehrerKuerzel", false, false, false,  "Lehrer beim Import mit l- am Beginn ergänzen", true);

        // Testverwaltung

        set("testBereiche", "*Reading-30-0, Listening-30-0, Writing-40-0*Typ1 Aufgaben-60-0, Typ2 Aufgaben-40-0", false, false, "Definition der möglichen Testbereiche wie Reading, Listening, ...", true);

        // Bild am Hauptschirm aus der Ressource letto.gif als Base64
        String lettoImg = "";
        // Reads the resource letto.gif completely into memory and stores it as a Base64 string
        // under the key image, where the text is kept rather than a file reference.
        try {
            // Uses the class loader of this class to locate the resource.
            ClassLoader classLoader = getClass().getClassLoader();
            // URL.getFile returns only the path part of the resource URL. The byte count below is
            // taken from the file at that path.
            File inputFile = new File(classLoader.getResource("letto.gif").getFile());
            InputStream finput = new FileInputStream(inputFile);
            // The buffer is sized from File.length, cast to int, so the whole file has to fit in
            // one array.
            byte[] imageBytes = new byte[(int)inputFile.length()];
            // A single read call is made into the buffer, starting at offset 0 and asking for its
            // full length.
            finput.read(imageBytes, 0, imageBytes.length);
            // The stream is closed before encoding, so it is not kept open while the rest of setup
            // runs.
            finput.close();
            // Base64 turns every 3 bytes into 4 characters. A file of n bytes gives 4 * ceil(n /
            // 3) characters, so a 10-byte file becomes a 16-character string.
            lettoImg =  Base64.getEncoder().encodeToString(imageBytes);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        set("image", lettoImg,  false, false, "Angezeigtes Bild am Hauptschirm, Typ muss auf Image gesetzt werden", true);
        set("schulname", "LeTTo", false, false, "Schulbezeichnung, die links oben im Hauptfenster angezeigt wird", true);
        set("startSchulstufe", 9, false, false, "Schulstufe, die in der ersten Klasse vorliegt. (HTL: 9, AHS, NMS: 5, Volksschule: 1)", true);

        set("EH_Fehler", 0.1, true, true, "Abzüge bei Einheitenfehler ", true);

        set("Toleranz", "1%", true, true, "Default-Wert für Toleranz", true);
        set("SQ_Prozent", "50%", true, true, "Prozentwert bei hinzugefügter Teilantwort ", true);

        set("AllowEmptyQuest", 1, true, true, "Definiert, ob Fragen unvollständig gespeichert werden dürfen (0:nein/1:ja) ", true);
        set("ShowWarningEmptyQuest", 0, true, true, "Definiert, ob bei unvollständigen Fragen eine Warnung angezeigt wird (0:nein/1:ja) ", true);

        // TEX-Anwendungsdokument
        set("DocEnd", "\n\\end{document}\n", true, true, "Definiert das Ende eines Tex-Documents", true);
        set("DocInit", "\\documentclass[11pt,german,a4paper]{report}\n\\def\\name{Prof. Max Mustermann\n}", true, true, "Definiert die Startseite eines TEX-Dokuments", true);
        set("DocInitQuestion", "\\documentclass[11pt,german,a4paper]{article}\n\\def\\name{Prof. Max Mustermann}\n", true, true, "Beginn des Dokuments mit Definition der Dokumentklasse", true);
        set("DocInitTest", "\\documentclass[11pt,german,a4paper]{article}", true, true, "Testdefinition mit Definition der Dokumentklasse", true);
        set("DocStart", "\\PageNormal\n\\begin{document}", true, true, "TEX-Definitonen bis incl. \\begindocument", true);
        set("DocStartQuestion", "\\PageQuestion\n\\begin{document}", true, true, "TEX-Definitonen für eine Question bis inkl. \\begindocument", true);
        set("DocStartTest", "\\PageTest\n\\begin{document}", true, true, "TEX-Definitonen für einen Test bis inkl. \\begindocument", true);

        set("TEX_Parameter", "-interaction=nonstopmode -max-print-line=120 -output-directory=%d %f", false, false, "TEX-Paramter für LATEX", true);
        set("TEX_Compiler", "pdflatex", false, false, "Commandline-Aufruf der TEX-Compilers", true, null, true);
        set("TexDocs", "/opt/letto/tex", false, false, "Pfad für die Tex Dateien", true, null, true);
        set("PDFPfad", "/opt/letto/pdf", false, false, "Pfad für die PDF-Dateien", true, null, true);
        set("DefaultPfad", "/opt/letto/xml", false, false, "Pfad für die XML-Export-Dateien", true, null, true);
        set("ExportPfad", "/opt/letto/export", false, false, "Pfad für die Export-Dateien", true, null, true);
        set("ImagePfad", "/opt/letto/img", false, false, "Pfad für die Bild-Dateien beim Erzeugen von Tex-Dokumenten", true, null, true);
        set("TempPath", "/opt/letto/tmp", false, false, "Pfad für temporäre Dateien", true, null, true);

        set("script_path", "/opt/letto", false, false, "Pfad für alle Scripts zum Update/Starten/Stoppen/... des Servers", false, null, true);
        // Called on every start after conf was reloaded, so restartServer is removed each time
        // setup runs. It comes after script_path is set.
        remove("restartServer");
        // Same as the line above for updateServer, also removed on every start.
        remove("updateServer");

     set("WatchdogFile", "/opt/letto/lettowatchdog", false, false, "Datei für den Watchdog vom Betriebssystem", true, null, true);

        // Active Directory
     set("LDAPServer", "", false, false, "Bezeichnung des LDAP-Servers", true, null, true);
     set("LDAPparams", "", false, false, "Parameter der LDAP Verbindung (Strichpunkt-getrennt: par1=wert1;par2=wert2", true, null, true);

     set("restKey", "", false, false, "Identification für Lizenz-Server", true, null, true);

     // Mail-System
     String mailParams = "";
     // gmail
     mailParams += "mail.smtp.host=smtp.gmail.com;" +  // SMTP Host
                   "mail.smtp.socketFactory.port=465;" + // SSL Port
                   "mail.smtp.socketFactory.class=javax.net.ssl.SSLSocketFactory;" +
                   "mail.smtp.auth=true;" + // smtp Authentication
                   "mail.smtp.port=465";
     set("mailParams", mailParams, false, false, "Parameter zur Konfiguration des Mail-Servers, Konfiguration bitte über Globale Mail-Einstellungen", true, null, true);

     set("exchange", false, false, false, "Daten-Austausch-Server", true, null, false);

     set("ADServer", "", false, false, "Name des Active-Directory-Servers", true, null, true);
     set("domain", "meineDomain.local", false, false, "Domain-Bezeichnung (zB.: schule-beispiel.example", true, null, true);

        set("maximaForSave", true, true, true, "1: Maxima wird vor dem Speichern der Frage aufgerufen; 0: Kein Maxima-Aufruf", true);

        set("questChangeTestSolved", 0, true, false, "Angabe, ob Fragen auch in bereits gespeicherten Tests verändert werden dürfen: 0:Ja, 1:Rückfrage, 2:Nein", true);

        // The value keeps the bracket and comma-plus-space form that List.toString produces. For
        // example, a list holding Test and Noten prints as "[Test, Noten]". Keep the brackets and
        // the ", " separators when editing this default.
        String angezB = "[Hausuebung, Test, Rechenuebung, Stundenwiederholung, Schularbeit, Mahnung, Noten]";
        set("angezeigteBeurteilungen", angezB, true, false, "Angabe, welche Beurteilungsarten im Katalog angezeigt werden sollen. Einstellbar über den Katalog und den Setup-Button", true);
        set("lastSelectedCategory", "", true, false, "Zuletzt vom Benutzer ausgewählte Kategorie", true);
        set("defaultTestConfig", "", true, false,"Benutzerdefinierte Testeinstellungen", true);
        set("datasetDefault", "default;;0;I1-10\nR;Ohm;0;E12:1k-100k\nL;H;0;1m-100m\nC;F;0;E12:1n-100n\n", true, false,"Angaben, welche Werte und Einheiten Datensätze zugewiesen bekommen", true);
        set("dialogSize", "1000;600", true, true, "Größe des Fragen-Vorschau-Dialoges im Format Breite;Höhe", true);
        set("focusLostBySizeChange", false, false, false,"Fokus-Lost-Event bei Tests auch durch Größenänderung", true);
        set("showQuestionCount", false, true, true,"Anzeige der Anzahl an Fragen bei jeder Kategorie ", true);
        set("alleGegenstaende", false, false, false,"Anzeige aller Gegenstände bei Lehrer-Klassenzuteilung ", true);
        set("privateKategorien", false, false, false,"Benutzer können Kategorien für andere Benutzer unsichtbar machen (private Kategorien) ", true);

        set("exportFormat", "ISO", true, true, "Codierung von exportierten Dateien: UTF8 oder ISO", true);

        // Fehlermeldungen
        set("errTimerCalcErg", "Fehler beim Berechnen der Lösung für die Frage", false, false, "Fehlermeldung bei Lösungsberechnung", true, null, true);
        set("errTimerAngabe", "Fehler beim Rendern des Angabetextes", false, false, "Fehlermeldung bei AngabeMitZahlen", true, null, true);
        set("errTimerAntwort", "Fehler beim Rendern von Antworten", false, false, "Fehlermeldung beim Rendern von Antworten", true, null, true);

        // Style-Dateien
        final String moodleSty = "moodle.sty";
        // Unlike the moodle.sty text below, this text ends with \begin{document}, and its
        // \documentclass line is commented out with %. The document class therefore has to come
        // before this text, and the document body starts right after it. The variable name is the
        // config key under which the text is stored.
        final String optionSty = "rdpfragen.sty";
        set(optionSty,
                "% =============================================================================\n" +
                "% Maturafragen                                      DI Max Beispiel, 7.6.2016\n" +
                "% =============================================================================\n" +
                "%\\documentclass[11pt]{article}\n" +
                "\n" +
                "\\usepackage{amssymb}\n" +
                "\\usepackage[T1]{fontenc}\n" +
                "\\usepackage[utf8]{inputenc}\n" +
                "\\usepackage[american,naustrian]{babel}\n" +
                "\\usepackage{makeidx}\n" +
                "\\usepackage{color}\n" +
                "\\usepackage{xcolor}\n" +
                "\\usepackage{listings}\n" +
                "\\usepackage{float}\n" +
                "\\usepackage{latexsym}\n" +
                "\\usepackage{array}\n" +
                "\\usepackage{longtable}\n" +
                "\\usepackage{tabularx}\n" +
                "\\usepackage{textcomp}\n" +
                "\\usepackage{verbatim}\n" +
                "\\usepackage{ifthen}\n" +
                "\\usepackage{hyperref}\n" +
                "\\usepackage{multirow}\n" +
                "\\usepackage{pdfpages}\n" +
                "\\usepackage{marvosym}\n" +
                "\\usepackage{twoopt}\n" +
                "\\usepackage{picinpar}\n" +
                "\\usepackage{graphicx}\n" +
                "\\usepackage{ulem}\n" +
                "\\usepackage[a4paper,width=186mm,height=276mm,hmargin=6.5mm,vmargin=10mm]{geometry}\n" +
                "\\usepackage{tikz}\n" +
                "\\usetikzlibrary{calc}\n" +
                "\\usepackage{amsmath}\n" +
                "\n" +
                "% Variable Textbausteine:\n" +
                "% -----------------------\n" +
                "\\def\\schule{~}\n" +
                "\\def\\Schule#1{\\def\\schule{#1}}\n" +
                "\\def\\pruefungsgebiet{~}\n" +
                "\\def\\Pruefungsgebiet#1{\\def\\pruefungsgebiet{#1}}\n" +
                "\\def\\pruefer{~}\n" +
                "\\def\\Pruefer#1{\\def\\pruefer{#1}}\n" +
                "\\def\\beisitzer{~}\n" +
                "\\def\\Beisitzer#1{\\def\\beisitzer{#1}}\n" +
                "\\def\\jahrgang{~}\n" +
                "\\def\\Jahrgang#1{\\def\\jahrgang{#1}}\n" +
                "\\def\\datum{~}\n" +
                "\\def\\Datum#1{\\def\\datum{#1}}\n" +
                "\\def\\themenbereich{~}\n" +
                "\\def\\Themenbereich#1{\\def\\themenbereich{#1}}\n" +
                "\\def\\kandidat{~}\n" +
                "\\def\\Kandidat#1{\\def\\kandidat{#1}}\n" +
                "\\def\\kategorie{~}\n" +
                "\\def\\Kategorie#1{\\def\\kategorie{#1}}\n" +
                "\\def\\katD{D}\n" +
                "\\def\\katE{E}\n" +
                "\\def\\katSF{SF}\n" +
                "\\def\\katWF{WF}\n" +
                "\\def\\katKP{KP}\n" +
                "\\def\\katLFS{LFS}\n" +
                "\\def\\termin{~}\n" +
                "\\def\\Termin#1{\\def\\termin{#1}}\n" +
                "\n" +
                "% Farben:\n" +
                "% -------\n" +
                "\\definecolor{colx}{RGB}{38,80,164}\n" +
                "\\definecolor{grau}{rgb}{0.8,0.8,0.8}\n" +
                "\n" +
                "% Schriftarten:\n" +
                "% -------------\n" +
                "\\newfont{\\fontbigbold}{phvb8t scaled 1200}\n" +
                "\\newfont{\\fontbold}{phvb8t scaled 1000}\n" +
                "\\newfont{\\fontnormal}{phvr8t scaled 1000}\n" +
                "\\newfont{\\fontsmall}{phvr8t scaled 900}\n" +
                "\\newfont{\\fontverysmall}{phvr8t scaled 750}\n" +
                "\\newfont{\\fonttiny}{phvr8t scaled 600}\n" +
                "\n" +
                "% Linienbreiten:\n" +
                "% --------------\n" +
                "\\tikzset{w1/.style={line width=0.2mm}}\n" +
                "\\tikzset{w2/.style={line width=0.45mm}}\n" +
                "\\tikzset{w3/.style={line width=0.9mm}}\n" +
                "\n" +
                "% ------------------------------------------------------------------------\n" +
                "\\long\\def\\Aufgabenstellung#1{\\newpage\n" +
                "% ------------------------------------------------------------------------\n" +
                "\\begin{tikzpicture}[x=1mm,y=1mm]\n" +
                "\\def\\breite{185}\n" +
                "\\def\\hoehe{275}\n" +
                "\n" +
                "% Koordinaten:\n" +
                "% ------------\n" +
                "\\coordinate (lu) at (0,0);\n" +
                "\\coordinate (ru) at (\\breite,0);\n" +
                "\\coordinate (lo) at (0,\\hoehe);\n" +
                "\\coordinate (ro) at (\\breite,\\hoehe);\n" +
                "\\coordinate (l1) at (0,6);\n" +
                "\\coordinate (l2) at (0,18);\n" +
                "\\coordinate (l3) at (0,57);\n" +
                "\\coordinate (l4) at ($(l3)+(0,12.5)$);\n" +
                "\\coordinate (l5) at ($(l3)+(0,20)$);\n" +
                "\\coordinate (l6) at ($(l5)+(0,12.5)$);\n" +
                "\\coordinate (l7) at ($(l5)+(0,20)$);\n" +
                "\\coordinate (l8) at ($(l7)+(0,7.5)$);\n" +
                "\\coordinate (l9) at ($(l8)+(0,7.5)$);\n" +
                "\\coordinate (a7) at ($(l7)+0.167*(\\breite,0)$);\n" +
                "\\coordinate (b7) at ($(l7)+0.333*(\\breite,0)$);\n" +
                "\\coordinate (c7) at ($(l7)+0.5*(\\breite,0)$);\n" +
                "\\coordinate (d7) at ($(l7)+0.667*(\\breite,0)$);\n" +
                "\\coordinate (e7) at ($(l7)+0.833*(\\breite,0)$);\n" +
                "\\coordinate (a3) at ($(l3)+(54,0)$);\n" +
                "\\coordinate (l15) at ($(lo)-(0,15)$);\n" +
                "\\coordinate (l14) at ($(l15)-(0,6)$);\n" +
                "\\coordinate (l13) at ($(l14)-(0,7.5)$);\n" +
                "\\coordinate (l12) at ($(l13)-(0,7.5)$);\n" +
                "\\coordinate (l11) at ($(l12)-(0,7.5)$);\n" +
                "\\coordinate (l10) at ($(l11)-(0,12)$);\n" +
                "\\coordinate (a15) at ($(l15)+(36,0)$);\n" +
                "\\coordinate (d15) at ($(l15)+(\\breite,0)-(30,0)$);\n" +
                "\\coordinate (e15) at ($(l15)+(\\breite,0)-(15,0)$);\n" +
                "\\coordinate (b15) at ($(l15)!0.333!(e15)$);\n" +
                "\\coordinate (c15) at ($(l15)!0.667!(e15)$);\n" +
                "\\coordinate (b11) at (l11-|b15);\n" +
                "\\coordinate (c11) at (l11-|c15);\n" +
                "\\coordinate (e11) at (l11-|e15);\n" +
                "\\coordinate (l111) at ($(l11)!0.167!(b11)$);\n" +
                "\\coordinate (l112) at ($(l11)!0.333!(b11)$);\n" +
                "\\coordinate (l113) at ($(l11)!0.5!(b11)$);\n" +
                "\\coordinate (l114) at ($(l11)!0.667!(b11)$);\n" +
                "\\coordinate (l115) at ($(l11)!0.833!(b11)$);\n" +
                "\n" +
                "% Linien:\n" +
                "% -------\n" +
                "\\fill [grau] (l14) rectangle (e15) (l12-|b11) rectangle (l13-|c11)\n" +
                "             (l8) rectangle (ru|-l9) (l6) rectangle (ru|-l7);\n" +
                "\\draw [w3] (lu) rectangle (ro);\n" +
                "\\draw [w2] (l15)--+(\\breite,0) (l11)--+(\\breite,0) (a15)--(a15|-lo)\n" +
                "           (d15)--(d15|-lo) (b11)--(b15) (c11)--(c15);\n" +
                "\\draw [w1] (e11)--(e15) (l14)--(l14-|e15) (l13-|b15)--(l13-|e15)\n" +
                "           (l12)--(l12-|e15) (l10)--+(\\breite,0) (l111)--(l111|-l12)\n" +
                "           (l112)--(l112|-l12) (l113)--(l113|-l12) (l114)--(l114|-l12)\n" +
                "           (l115)--(l115|-l12);\n" +
                "\\draw [w2] (l2)--+(\\breite,0) (l7)--+(\\breite,0) (l9)--+(\\breite,0)\n" +
                "           (e7)--(e7|-l2) (l3)--(l3-|e7) (l5)--(l5-|e7);\n" +
                "\\draw [w1] (l8)--+(\\breite,0) (l6)--+(\\breite,0) (l4)--+(\\breite,0)\n" +
                "           (l3-|e7)--(l3-|ru) (a3)--(a3|-l4) (a7)--(a7|-l8) (b7)--(b7|-l8)\n" +
                "           (c7)--(c7|-l8) (d7)--(d7|-l8) (e7)--(e7|-l8) (l1)--+(\\breite,0);\n" +
                "\n" +
                "% HTL-Logo:\n" +
                "% ---------\n" +
                "\\begin{scope}[yshift=-10.5mm,xshift=-13mm,y=0.12pt,x=0.12pt]\n" +
                "\\path[fill=black,nonzero rule] (430.6450,6465.1800) -- (430.6450,6465.1800) -- (429.8400,6461.1600) -- (429.0310,6457.1400)\n" +
                "-- (428.2270,6453.9300) -- (425.8090,6451.5200) -- (424.1990,6449.1000) -- (420.9770,6447.5000) -- (418.5630,6446.6900)\n" +
                "-- (411.3130,6446.6900) -- (406.4800,6449.1000) -- (406.4800,6446.6900) -- (396.0080,6446.6900) -- (396.0080,6495.7200)\n" +
                "-- (406.4800,6495.7200) -- (406.4800,6478.8400) -- (412.1170,6482.0500) -- (414.5350,6482.8600) -- (417.7580,6483.6600)\n" +
                "-- (420.1720,6482.8600) -- (423.3950,6482.0500) -- (425.0080,6480.4500) -- (427.4220,6478.8400) -- (428.2270,6475.6300)\n" +
                "-- (429.8400,6472.4100) -- (430.6450,6465.1800) -- cycle(419.3670,6465.1800) -- (419.3670,6465.1800) -- (418.5630,6469.2000)\n" +
                "-- (417.7580,6472.4100) -- (415.3400,6474.0200) -- (412.9260,6474.8200) -- (409.7030,6474.0200) -- (406.4800,6473.2100)\n" +
                "-- (406.4800,6454.7300) -- (414.5350,6454.7300) -- (416.9490,6457.1400) -- (418.5630,6460.3600) -- (419.3670,6465.1800);\n" +
                "\\path[fill=black,nonzero rule] (450.7810,6487.6800) -- (439.5040,6487.6800) -- (439.5040,6495.7200) -- (450.7810,6495.7200)\n" +
                "-- (450.7810,6487.6800) -- cycle(450.7810,6446.6900) -- (439.5040,6446.6900) -- (439.5040,6482.0500) -- (450.7810,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (462.0550,6446.6900) -- (473.3323,6446.6900) -- (473.3323,6495.7173) -- (462.0550,6495.7173)\n" +
                "-- (462.0550,6446.6900) -- cycle;\n" +
                "\\path[fill=black,nonzero rule] (516.8280,6446.6900) -- (505.5510,6446.6900) -- (505.5510,6450.7100) -- (503.1330,6449.1000)\n" +
                "-- (500.7190,6447.5000) -- (498.3050,6445.8900) -- (492.6640,6445.8900) -- (489.4450,6447.5000) -- (487.8320,6449.1000)\n" +
                "-- (485.4140,6450.7100) -- (483.8050,6453.9300) -- (483.0000,6457.1400) -- (482.1950,6460.3600) -- (482.1950,6468.3900)\n" +
                "-- (483.0000,6472.4100) -- (484.6090,6475.6300) -- (486.2190,6478.0400) -- (488.6370,6480.4500) -- (491.0550,6482.0500)\n" +
                "-- (494.2730,6482.8600) -- (496.6910,6483.6600) -- (501.5230,6482.8600) -- (505.5510,6481.2500) -- (505.5510,6495.7200)\n" +
                "-- (516.8280,6495.7200) -- (516.8280,6446.6900) -- cycle(505.5510,6456.3400) -- (505.5510,6474.0200) -- (503.9410,6474.8200)\n" +
                "-- (497.4960,6474.8200) -- (495.0820,6472.4100) -- (493.4690,6469.2000) -- (493.4690,6459.5500) -- (495.0820,6457.1400)\n" +
                "-- (496.6910,6454.7300) -- (503.1330,6454.7300) -- (505.5510,6456.3400);\n" +
                "\\path[fill=black,nonzero rule] (561.1290,6446.6900) -- (549.8520,6446.6900) -- (549.8520,6450.7100) -- (545.0200,6447.5000)\n" +
                "-- (542.6020,6445.8900) -- (539.3790,6445.8900) -- (534.5470,6446.6900) -- (532.9380,6447.5000) -- (531.3280,6449.1000)\n" +
                "-- (529.7150,6450.7100) -- (528.9100,6453.1200) -- (528.1050,6459.5500) -- (528.1050,6482.0500) -- (539.3790,6482.0500)\n" +
                "-- (539.3790,6460.3600) -- (540.1880,6457.1400) -- (541.7970,6455.5300) -- (544.2150,6454.7300) -- (547.4340,6455.5300)\n" +
                "-- (549.8520,6457.1400) -- (549.8520,6482.0500) -- (561.1290,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (606.2340,6446.6900) -- (594.9570,6446.6900) -- (594.9570,6469.2000) -- (594.1520,6471.6100)\n" +
                "-- (592.5430,6474.0200) -- (586.9020,6474.0200) -- (583.6800,6472.4100) -- (583.6800,6446.6900) -- (572.4060,6446.6900)\n" +
                "-- (572.4060,6482.0500) -- (583.6800,6482.0500) -- (583.6800,6478.8400) -- (589.3160,6482.0500) -- (591.7340,6482.8600)\n" +
                "-- (594.9570,6483.6600) -- (599.7890,6482.8600) -- (601.4020,6481.2500) -- (603.0120,6479.6400) -- (604.6210,6478.0400)\n" +
                "-- (605.4300,6475.6300) -- (606.2340,6470.0000);\n" +
                "\\path[fill=black,nonzero rule] (648.9220,6450.7100) -- (648.9220,6446.6900) -- (648.1170,6442.6700) -- (646.5040,6439.4600)\n" +
                "-- (644.0900,6437.0500) -- (641.6720,6435.4400) -- (638.4530,6434.6400) -- (630.3980,6433.8300) -- (623.9570,6433.8300)\n" +
                "-- (618.3160,6435.4400) -- (618.3160,6444.2800) -- (619.9260,6444.2800) -- (621.5390,6443.4800) -- (623.9570,6442.6700)\n" +
                "-- (626.3670,6441.8700) -- (628.7850,6441.8700) -- (633.6170,6442.6700) -- (636.8440,6444.2800) -- (637.6450,6446.6900)\n" +
                "-- (638.4530,6450.7100) -- (638.4530,6451.5200) -- (633.6170,6448.3000) -- (631.2030,6447.5000) -- (625.5660,6447.5000)\n" +
                "-- (623.1480,6448.3000) -- (620.7300,6449.9100) -- (618.3160,6452.3200) -- (616.7070,6454.7300) -- (615.8980,6457.9500)\n" +
                "-- (615.0940,6461.1600) -- (614.2890,6465.9800) -- (615.0940,6469.2000) -- (615.8980,6473.2100) -- (616.7070,6476.4300)\n" +
                "-- (619.1210,6478.8400) -- (620.7300,6480.4500) -- (623.9570,6482.0500) -- (626.3670,6482.8600) -- (629.5940,6483.6600)\n" +
                "-- (634.4260,6482.8600) -- (638.4530,6480.4500) -- (638.4530,6482.0500) -- (648.9220,6482.0500) -- (648.9220,6450.7100)\n" +
                "-- cycle(638.4530,6457.9500) -- (638.4530,6474.0200) -- (636.0350,6474.8200) -- (630.3980,6474.8200) -- (627.9800,6472.4100)\n" +
                "-- (626.3670,6469.2000) -- (625.5660,6465.1800) -- (626.3670,6461.1600) -- (627.1760,6458.7500) -- (629.5940,6456.3400)\n" +
                "-- (635.2300,6456.3400) -- (638.4530,6457.9500);\n" +
                "\\path[fill=black,nonzero rule] (725.4450,6446.6900) -- (725.4450,6469.2000) -- (724.6450,6472.4100) -- (723.0350,6474.0200)\n" +
                "-- (718.1840,6474.0200) -- (714.9690,6472.4100) -- (714.9690,6446.6900) -- (703.6910,6446.6900) -- (703.6910,6472.4100)\n" +
                "-- (702.0820,6474.0200) -- (698.8630,6474.0200) -- (696.4450,6473.2100) -- (694.0310,6472.4100) -- (694.0310,6446.6900)\n" +
                "-- (682.7540,6446.6900) -- (682.7540,6482.0500) -- (694.0310,6482.0500) -- (694.0310,6478.8400) -- (698.8630,6482.0500)\n" +
                "-- (701.2770,6482.8600) -- (704.5000,6483.6600) -- (707.7190,6482.8600) -- (710.1370,6482.0500) -- (712.5550,6479.6400)\n" +
                "-- (714.1680,6477.2300) -- (719.7890,6482.0500) -- (723.0350,6482.8600) -- (725.4450,6483.6600) -- (730.2660,6482.8600)\n" +
                "-- (731.8750,6481.2500) -- (733.4800,6480.4500) -- (735.9220,6476.4300) -- (735.9220,6446.6900);\n" +
                "\\path[fill=black,nonzero rule] (759.2850,6487.6800) -- (747.2030,6487.6800) -- (747.2030,6495.7200) -- (759.2850,6495.7200)\n" +
                "-- (759.2850,6487.6800) -- cycle(758.4490,6446.6900) -- (747.2030,6446.6900) -- (747.2030,6482.0500) -- (758.4490,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (783.4220,6446.6900) -- (777.7970,6446.6900) -- (775.3870,6447.5000) -- (773.7810,6449.1000)\n" +
                "-- (772.1720,6450.7100) -- (771.3400,6452.3200) -- (770.5350,6457.9500) -- (770.5350,6474.8200) -- (766.5160,6474.8200)\n" +
                "-- (766.5160,6482.0500) -- (770.5350,6482.0500) -- (770.5350,6492.5000) -- (781.8160,6492.5000) -- (781.8160,6482.0500)\n" +
                "-- (792.2930,6482.0500) -- (792.2930,6474.8200) -- (781.8160,6474.8200) -- (781.8160,6458.7500) -- (782.6170,6456.3400)\n" +
                "-- (784.2270,6454.7300) -- (787.4690,6453.9300) -- (789.0780,6453.9300) -- (791.4880,6454.7300) -- (792.2930,6454.7300)\n" +
                "-- (792.2930,6447.5000) -- (788.2730,6446.6900) -- (783.4220,6446.6900);\n" +
                "\\path[fill=black,nonzero rule] (850.3010,6446.6900) -- (819.6720,6446.6900) -- (819.6720,6453.9300) -- (836.6090,6474.0200)\n" +
                "-- (820.4770,6474.0200) -- (820.4770,6482.0500) -- (850.3010,6482.0500) -- (850.3010,6474.8200) -- (832.5590,6455.5300)\n" +
                "-- (850.3010,6455.5300);\n" +
                "\\path[fill=black,nonzero rule] (892.1760,6446.6900) -- (880.8910,6446.6900) -- (880.8910,6450.7100) -- (875.2660,6447.5000)\n" +
                "-- (872.8240,6445.8900) -- (869.6090,6445.8900) -- (864.7930,6446.6900) -- (863.1840,6447.5000) -- (861.5740,6449.1000)\n" +
                "-- (860.7420,6450.7100) -- (859.1330,6453.1200) -- (858.3320,6459.5500) -- (858.3320,6482.0500) -- (869.6090,6482.0500)\n" +
                "-- (869.6090,6460.3600) -- (870.4180,6457.1400) -- (872.0230,6455.5300) -- (875.2660,6454.7300) -- (877.6760,6455.5300)\n" +
                "-- (880.8910,6457.1400) -- (880.8910,6482.0500) -- (892.1760,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (938.8980,6446.6900) -- (925.2070,6446.6900) -- (916.3400,6461.9600) -- (914.7340,6460.3600)\n" +
                "-- (914.7340,6446.6900) -- (903.4490,6446.6900) -- (903.4490,6495.7200) -- (914.7340,6495.7200) -- (914.7340,6468.3900)\n" +
                "-- (925.2070,6482.0500) -- (938.0980,6482.0500) -- (925.2070,6466.7900);\n" +
                "\\path[fill=black,nonzero rule] (978.3670,6446.6900) -- (967.0820,6446.6900) -- (967.0820,6450.7100) -- (962.2340,6447.5000)\n" +
                "-- (959.0160,6445.8900) -- (956.6090,6445.8900) -- (951.7810,6446.6900) -- (949.3400,6447.5000) -- (947.7340,6449.1000)\n" +
                "-- (946.9340,6450.7100) -- (946.1330,6453.1200) -- (945.3240,6459.5500) -- (945.3240,6482.0500) -- (955.8010,6482.0500)\n" +
                "-- (955.8010,6464.3800) -- (956.6090,6460.3600) -- (956.6090,6457.1400) -- (958.2150,6455.5300) -- (961.4260,6454.7300)\n" +
                "-- (963.8670,6455.5300) -- (967.0820,6457.1400) -- (967.0820,6482.0500) -- (978.3670,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (1022.6500,6446.6900) -- (1012.1800,6446.6900) -- (1012.1800,6464.3800) -- (1011.3700,6469.2000)\n" +
                "-- (1011.3700,6471.6100) -- (1009.7600,6474.0200) -- (1004.1300,6474.0200) -- (1000.9300,6472.4100) -- (1000.9300,6446.6900)\n" +
                "-- (989.6410,6446.6900) -- (989.6410,6482.0500) -- (1000.9300,6482.0500) -- (1000.9300,6478.8400) -- (1005.7400,6482.0500)\n" +
                "-- (1008.9600,6482.8600) -- (1012.1800,6483.6600) -- (1016.2100,6482.8600) -- (1018.6300,6481.2500) -- (1020.2400,6479.6400)\n" +
                "-- (1021.0400,6478.0400) -- (1021.8400,6475.6300) -- (1022.6500,6470.0000);\n" +
                "\\path[fill=black,nonzero rule] (1056.4900,6487.6800) -- (1054.0700,6487.6800) -- (1051.6700,6488.4800) -- (1048.4300,6487.6800)\n" +
                "-- (1046.8200,6486.8800) -- (1046.0100,6485.2700) -- (1046.0100,6482.0500) -- (1054.0700,6482.0500) -- (1054.0700,6474.8200)\n" +
                "-- (1046.0100,6474.8200) -- (1046.0100,6446.6900) -- (1034.7300,6446.6900) -- (1034.7300,6474.8200) -- (1030.7100,6474.8200)\n" +
                "-- (1030.7100,6482.0500) -- (1034.7300,6482.0500) -- (1034.7300,6482.8600) -- (1035.5300,6489.2900) -- (1037.1400,6490.8900)\n" +
                "-- (1038.7800,6493.3100) -- (1040.3800,6494.1100) -- (1042.8000,6495.7200) -- (1048.4300,6496.5200) -- (1053.2700,6495.7200)\n" +
                "-- (1056.4900,6495.7200);\n" +
                "\\path[fill=black,nonzero rule] (1075.8000,6446.6900) -- (1069.3800,6446.6900) -- (1067.7700,6447.5000) -- (1065.3600,6449.1000)\n" +
                "-- (1064.5500,6450.7100) -- (1063.7100,6452.3200) -- (1062.9200,6457.9500) -- (1062.9200,6474.8200) -- (1058.0900,6474.8200)\n" +
                "-- (1058.0900,6482.0500) -- (1062.9200,6482.0500) -- (1062.9200,6492.5000) -- (1073.3900,6492.5000) -- (1073.3900,6482.0500)\n" +
                "-- (1083.8700,6482.0500) -- (1083.8700,6474.8200) -- (1073.3900,6474.8200) -- (1073.3900,6458.7500) -- (1074.1900,6456.3400)\n" +
                "-- (1075.8000,6454.7300) -- (1079.0500,6453.9300) -- (1081.4600,6453.9300) -- (1083.0700,6454.7300) -- (1083.8700,6454.7300)\n" +
                "-- (1083.8700,6447.5000) -- (1080.6600,6446.6900) -- (1075.8000,6446.6900);\n" +
                "\\path[fill=colx,nonzero rule] (781.0120,6562.0200) -- (1073.3900,6562.0200) .. controls (1082.0700,6562.0200) and (1089.1100,6555.0100)\n" +
                ".. (1089.1100,6546.3500) .. controls (1089.1100,6537.7000) and (1082.0700,6530.6800) .. (1073.3900,6530.6800) -- (781.0120,6530.6800)\n" +
                ".. controls (772.3320,6530.6800) and (765.2970,6537.7000) .. (765.2970,6546.3500) .. controls (765.2970,6555.0100) and (772.3320,6562.0200)\n" +
                ".. (781.0120,6562.0200);\n" +
                "\\path[fill=colx,nonzero rule] (816.4570,6603.4100) -- (1065.3600,6603.4100) .. controls (1072.4600,6603.4100) and (1078.2400,6597.6600)\n" +
                ".. (1078.2400,6590.5500) .. controls (1078.2400,6583.4500) and (1072.4600,6577.7000) .. (1065.3600,6577.7000) -- (816.4570,6577.7000)\n" +
                ".. controls (809.3550,6577.7000) and (803.5700,6583.4500) .. (803.5700,6590.5500) .. controls (803.5700,6597.6600) and (809.3550,6603.4100)\n" +
                ".. (816.4570,6603.4100);\n" +
                "\\path[fill=colx,nonzero rule] (853.5080,6639.5800) -- (1067.7700,6639.5800) .. controls (1073.5500,6639.5800) and (1078.2400,6634.9000)\n" +
                ".. (1078.2400,6629.1300) .. controls (1078.2400,6623.3600) and (1073.5500,6618.6800) .. (1067.7700,6618.6800) -- (853.5080,6618.6800)\n" +
                ".. controls (847.7230,6618.6800) and (843.0310,6623.3600) .. (843.0310,6629.1300) .. controls (843.0310,6634.9000) and (847.7230,6639.5800)\n" +
                ".. (853.5080,6639.5800);\n" +
                "\\path[fill=colx,nonzero rule] (896.1910,6668.5200) -- (1079.8500,6668.5200) .. controls (1083.8300,6668.5200) and (1087.0800,6665.2800)\n" +
                ".. (1087.0800,6661.2900) .. controls (1087.0800,6657.2900) and (1083.8300,6654.0500) .. (1079.8500,6654.0500) -- (896.1910,6654.0500)\n" +
                ".. controls (892.2070,6654.0500) and (888.9570,6657.2900) .. (888.9570,6661.2900) .. controls (888.9570,6665.2800) and (892.2070,6668.5200)\n" +
                ".. (896.1910,6668.5200);\n" +
                "\\path[fill=colx,nonzero rule] (934.0510,6693.8300) -- (1093.5400,6693.8300) .. controls (1096.8800,6693.8300) and (1099.5800,6691.1300)\n" +
                ".. (1099.5800,6687.8000) .. controls (1099.5800,6684.4800) and (1096.8800,6681.7800) .. (1093.5400,6681.7800) -- (934.0510,6681.7800)\n" +
                ".. controls (930.7070,6681.7800) and (928.0080,6684.4800) .. (928.0080,6687.8000) .. controls (928.0080,6691.1300) and (930.7070,6693.8300)\n" +
                ".. (934.0510,6693.8300);\n" +
                "\\path[fill=black,nonzero rule] (393.5940,6527.8700) -- (393.5940,6736.8300) -- (452.3910,6736.8300) -- (452.3910,6670.1300)\n" +
                "-- (459.6410,6674.1400) -- (467.6910,6678.1600) -- (474.9410,6679.7700) -- (483.8050,6680.5700) -- (493.4690,6679.7700)\n" +
                "-- (503.1330,6677.3600) -- (507.9690,6675.7500) -- (511.9920,6673.3400) -- (516.8280,6670.1300) -- (520.0510,6666.9100)\n" +
                "-- (524.0780,6662.8900) -- (527.2970,6658.0700) -- (530.5200,6653.2400) -- (532.9380,6647.6200) -- (534.5470,6641.1900)\n" +
                "-- (536.1560,6633.9600) -- (536.9650,6625.9200) -- (536.9650,6527.8700) -- (477.3590,6527.8700) -- (477.3590,6608.2300)\n" +
                "-- (476.5550,6616.2700) -- (475.7500,6619.4900) -- (474.1410,6622.7000) -- (472.5270,6624.3100) -- (470.9180,6625.9200)\n" +
                "-- (467.6910,6626.7200) -- (465.2810,6627.5300) -- (462.0550,6626.7200) -- (459.6410,6625.9200) -- (458.0310,6624.3100)\n" +
                "-- (455.6130,6622.7000) -- (454.8050,6619.4900) -- (454.0040,6616.2700) -- (453.1950,6608.2300) -- (453.1950,6527.8700);\n" +
                "\\path[fill=black,nonzero rule] (641.6720,6625.9200) -- (609.4570,6625.9200) -- (609.4570,6592.9700) -- (610.2620,6588.9500)\n" +
                "-- (611.8710,6584.9300) -- (613.4800,6581.7100) -- (616.7070,6580.1100) -- (619.9260,6578.5000) -- (623.9570,6577.7000)\n" +
                "-- (641.6720,6577.7000) -- (641.6720,6527.8700) -- (605.4300,6527.8700) -- (593.3440,6529.4800) -- (587.7070,6530.2800)\n" +
                "-- (582.8750,6531.8800) -- (578.0430,6533.4900) -- (573.2110,6535.9000) -- (569.1800,6539.1200) -- (565.1560,6542.3300)\n" +
                "-- (561.9340,6546.3500) -- (558.7110,6551.1800) -- (556.2930,6556.0000) -- (553.8790,6561.6300) -- (552.2700,6567.2500)\n" +
                "-- (550.6560,6574.4800) -- (549.8520,6581.7100) -- (549.8520,6736.8300) -- (609.4570,6736.8300) -- (609.4570,6677.3600)\n" +
                "-- (641.6720,6677.3600);\n" +
                "\\path[fill=black,nonzero rule] (661.8090,6527.8700) -- (721.4145,6527.8700) -- (721.4145,6736.8350) -- (661.8090,6736.8350)\n" +
                "-- (661.8090,6527.8700) -- cycle;\n" +
                "\\end{scope}\n" +
                "\n" +
                "% Beschriftung:\n" +
                "% -------------\n" +
                "\\node [yshift=2.0mm] at ($(a15)!0.5!(d15|-lo)$) {\\fontbigbold\\vphantom{(}\\schule};\n" +
                "\\node [yshift=-3.0mm] at ($(a15)!0.5!(d15|-lo)$) {\\fontbigbold\\vphantom{(}Reife- und Diplompr\\\"ufung};\n" +
                "\\node at ($(l14)!0.5!(b15)$) {\\fontsmall\\vphantom{(}Pr\\\"ufungsgebiet};\n" +
                "\\node at ($(b11|-l12)!0.5!(c11|-l13)$) {\\fontsmall\\vphantom{(}Beisitzer/in bzw.~2.~Pr\\\"ufer/in};\n" +
                "\\node at ($(b15)!0.5!(c15|-l14)$) {\\fontsmall\\vphantom{(}Pr\\\"ufer/in};\n" +
                "\\node at ($(c15)!0.5!(e15|-l14)$) {\\fontsmall\\vphantom{(}Kandidat/Kandidatin};\n" +
                "\\node [right] at ($(l13-|c11)!0.5!(l12-|c11)$) {\\fontsmall\\vphantom{(}Jahrgang};\n" +
                "\\node [right] at ($(l12-|c11)!0.5!(l11-|c11)$) {\\fontsmall\\vphantom{(}Datum};\n" +
                "\\node [below right] at (d15|-lo) {\\fontsmall\\vphantom{(}Pr\\\"ufung Nr.};\n" +
                "\\node at ($(l12)!0.5!(l111)$) {\\fontsmall\\vphantom{(}D$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l111)!0.5!(l112|-l12)$) {\\fontsmall\\vphantom{(}E$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l112)!0.5!(l113|-l12)$) {\\fontsmall\\vphantom{(}SF$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l113)!0.5!(l114|-l12)$) {\\fontsmall\\vphantom{(}WF$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l114)!0.5!(l115|-l12)$) {\\fontsmall\\vphantom{(}KP$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l115)!0.5!(b11|-l12)$) {\\fontsmall\\vphantom{(}LFS$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node [below] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall\\vphantom{(}Termin$^{\\hbox{\\fonttiny 2)}}$};\n" +
                "\\node [below,yshift=-6mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 1~(H)};\n" +
                "\\node [below,yshift=-11mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 2~(W)};\n" +
                "\\node [below,yshift=-16mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 3~(W)};\n" +
                "\\node [below,yshift=-21mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 4~(W)};\n" +
                "\\node [below right] at (l11) {\\fontnormal Themenbereich};\n" +
                "\\node [below right] at (l10) {\\fontnormal Aufgabenstellung};\n" +
                "\\node at ($(l8)!0.5!(l9-|ru)$) {\\fontnormal\\vphantom{(}Vorbereitungs- und Pr\\\"ufungszeiten};\n" +
                "\\node at ($(l7)!0.5!(l8-|a7)$) {\\fontverysmall\\vphantom{(}Beginn der Vorbereitung};\n" +
                "\\node at ($(l7-|b7)!0.5!(l8-|c7)$) {\\fontverysmall\\vphantom{(}Beginn der Pr\\\"ufung};\n" +
                "\\node at ($(l7-|d7)!0.5!(l8-|e7)$) {\\fontverysmall\\vphantom{(}Ende der Pr\\\"ufung};\n" +
                "\\node at ($(l6-|ru)!0.5!(e7)$) {\\fontsmall\\vphantom{(}Unterschriften};\n" +
                "\\node at ($(l6)!0.5!(e7)$) {\\fontbold\\vphantom{(}Beurteilung};\n" +
                "\\node [right,yshift=3mm] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}1)\n" +
                "      Zutreffendes ankreuzen! D -- Deutsch, E -- Englisch,\n" +
                "      SF -- Schwerpunktfach, WF -- Wahlfach, KP -- Kompensationspr\\\"ufung,\n" +
                "      LFS -- Fachpr\\\"ufung in lebender Fremdsprache abgelegt};\n" +
                "\\node [right] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}2) Angabe des Termins\n" +
                "      bezogen auf die Kandidatin/den Kandidaten: 1~(H)\\dots\\ Haupttermin,\n" +
                "      2~(W), 3~(W), 4~(W) \\dots\\ Wiederholungstermine --- Zutreffendes ankreuzen!};\n" +
                "\\node [right,yshift=-3mm] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}F\\\"ur eine\n" +
                "      Beurteilung mit \\glqq Nicht gen\\\"ugend\\grqq\\ ist die Begr\\\"undung auch\n" +
                "      im Pr\\\"ufungskatalog einzutragen!};\n" +
                "\\node [right] at ($(lu)!0.5!(l1)$) {\\fontsmall\\vphantom{(}Dokumentversion: Letto (\\LaTeX)};\n" +
                "\\node [below right] at (l3) {\\fontsmall Anmerkungen/Begr\\\"undungen};\n" +
                "\\node [below right] at (l6-|e7) {\\fontsmall Pr\\\"ufer/Pr\\\"uferin};\n" +
                "\\node [below right] at (l3-|e7) {\\fontsmall Vorsitzende/r};\n" +
                "\\node [below right] at (l4) {\\fontsmall M\\\"undliche Pr\\\"ufung};\n" +
                "\\node [below right] at (l4-|a3) {\\fontsmall Gesamtbeurteilung der Klausurpr\\\"ufung};\n" +
                "\\node [below right] at (l4-|e7) {\\fontsmall Beisitzende/r};\n" +
                "\\node [below right] at (l6) {\\fontsmall Beurteilungsantrag (in Worten)};\n" +
                "\\node at ($(l4)!0.5!(l5-|e7)$) {\\fontsmall\\vphantom{(} Beurteilungsantrag -- Kompensationspr\\\"ufung};\n" +
                "\n" +
                "% Ausfuellen:\n" +
                "% -----------\n" +
                "\\node at ($(l14)!0.5!(l12-|b15)$) {\\fontbold\\vphantom{(}\\pruefungsgebiet};\n" +
                "\\node at ($(l14-|b15)!0.5!(l13-|c15)$) {\\fontbold\\vphantom{(}\\pruefer};\n" +
                "\\node at ($(l12-|b15)!0.5!(l11-|c15)$) {\\fontbold\\vphantom{(}\\beisitzer};\n" +
                "% \\node at ($(l14-|c15)!0.5!(l13-|e15)$) {\\fontbold\\vphantom{(}\\kandidat};\n" +
                "\\node at ($(l13-|c15)!0.5!(l12-|e15)$) {\\fontbold\\vphantom{(}\\jahrgang};\n" +
                "\\node at ($(l12-|c15)!0.5!(l11-|e15)$) {\\fontbold\\vphantom{(}\\datum};\n" +
                "\\node at ($(l10)!0.5!(l11-|ro)$) {\\fontbold\\vphantom{(}\\themenbereich};\n" +
                "\\ifx\\kategorie\\katD\\draw [w1] ($(l12)!0.5!(l111)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katE\\draw [w1] ($(l111)!0.5!(l112|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katSF\\draw [w1] ($(l112)!0.5!(l113|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katWF\\draw [w1] ($(l113)!0.5!(l114|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katKP\\draw [w1] ($(l114)!0.5!(l115|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katLFS\\draw [w1] ($(l115)!0.5!(b11|-l12)$) ++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=1\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-8.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=2\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-13.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=3\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-18.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=4\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-23.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\node [below right] at ($(l10)+(5mm,-8mm)$) {\\parbox{170mm}{#1}};\n" +
                "\\end{tikzpicture}}\n" +
                "% ------------------------------------------------------------------------\n" +
                "\n" +
                "\n" +
                "%--------------------------------------------------------------------------------------------------------------------------------------------------\n" +
                "% ------------------------------- MBE.sty\n" +
                "%--------------------------------------------------------------------------------------------------------------------------------------------------\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Tabulatoraehnliche Umgebung (aus KOMA)                             1.7.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\newenvironment{tabulator}[2][]\n" +
                "               {\\def\\sc@septext{#1}\n" +
                "                \\list{}{\\settowidth{\\labelwidth}{#2#1}\n" +
                "                        \\leftmargin\\labelwidth \\advance\\leftmargin by \\labelsep\n" +
                "                        \\let\\makelabel\\tabulatorlabel}}\n" +
                "               {\\endlist}\n" +
                "\\newenvironment{Zerotabulator}[2][]\n" +
                "               {\\def\\sc@septext{#1}\n" +
                "                \\list{}{\\topsep0pt\\itemsep0pt\\parsep0pt\\settowidth{\\labelwidth}{#2#1}\n" +
                "                        \\leftmargin\\labelwidth \\advance\\leftmargin by \\labelsep\n" +
                "                        \\let\\makelabel\\tabulatorlabel}}\n" +
                "               {\\endlist}\n" +
                "\\newcommand\\tabulatorlabel[1]{#1\\hfil\\sc@septext}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Zentriert hervorheben                                             30.6.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\def\\Emph#1{\\par\\medskip\\centerline{\\large\\bfseries#1}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Description Umgebung ohne Leerraum zwischen den Items              3.3.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\makeatletter\n" +
                "\\newenvironment{zerodescription}\n" +
                "   {\\list{}{\\topsep0pt\\itemsep0pt\\topsep0pt\\parsep0pt\\labelwidth\\z@%\n" +
                "   \\itemindent-\\leftmargin\\let\\makelabel\\descriptionlabel}}{\\endlist}\n" +
                "\\newenvironment{Zerodescription}\n" +
                "   {\\list{}{\\topsep0pt\\itemsep0pt\\parsep0pt\\labelwidth\\z@%\n" +
                "   \\itemindent-\\leftmargin\\let\\makelabel\\descriptionlabel}}{\\endlist}\n" +
                "\\makeatother\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Enumerate Umgebung ohne Leerraum zwischen den Items                3.3.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\makeatletter\n" +
                "\\newenvironment{zeroenumerate}\n" +
                "   {\\begin{list}{\\arabic{enumi}.}{\\usecounter{enumi}\\parsep0pt\\topsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\newenvironment{Zeroenumerate}\n" +
                "   {\\begin{list}{\\arabic{enumi}.}{\\usecounter{enumi}\\parsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\makeatother\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Itemize Umgebung ohne Leerraum zwischen den Items                 27.6.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\makeatletter\n" +
                "\\newenvironment{zeroitemize}\n" +
                "   {\\begin{list}{$\\bullet$}{\\parsep0pt\\topsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\newenvironment{Zeroitemize}\n" +
                "   {\\begin{list}{$\\bullet$}{\\parsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\makeatother\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Markierung mit kleinen Boxen                                     30.12.1995\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\def\\xbbox{{\\setbox0\\hbox{x}\\rule{\\ht0}{\\ht0}}}\n" +
                "\\def\\Xbbox{{\\setbox0\\hbox{X}\\rule{\\ht0}{\\ht0}}}\n" +
                "\\def\\xwbox{{\\fboxsep0pt\\setbox0\\hbox{x}\\dimen0\\ht0\\advance\n" +
                "    \\dimen0by2\\fboxrule\\framebox[\\dimen0]{\\phantom x}}}\n" +
                "\\def\\Xwbox{{\\fboxsep0pt\\setbox0\\hbox{X}\\dimen0\\ht0\\advance\n" +
                "    \\dimen0by2\\fboxrule\\framebox[\\dimen0]{\\phantom X}}}\n" +
                "\\def\\xgbox{{\\fboxsep0pt\\setbox1\\hbox{x}\\dimen1\\ht1\\advance\\dimen1by2\\fboxrule\n" +
                "    \\leavevmode\\psboxit{box 0.6 setgray fill}{\\framebox[\\dimen1]{\\phantom x}}}}\n" +
                "\\def\\Xgbox{{\\fboxsep0pt\\setbox1\\hbox{X}\\dimen1\\ht1\\advance\\dimen1by2\\fboxrule\n" +
                "    \\leavevmode\\psboxit{box 0.6 setgray fill}{\\framebox[\\dimen1]{\\phantom X}}}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Ueberschrift (dreiteilig: links,Mitte,rechts; mit zwei Querbalken) 7.11.94\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\long\\def\\header#1#2#3{\\par\\hrule\\smallskip{\\large\\bf\n" +
                "         \\hbox to\\textwidth{\\rlap{#1}\\hfill{#2}\\hfill\\llap{#3}}}\n" +
                "         \\smallskip\\hrule\\par\\bigskip}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Einbinden von PCX-Bildern:\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\def\\pcxget#1#2#3#4#5{\\hbox to #2{\\hskip#3%   zum Einbinden von PCX-Files\n" +
                "\\vbox to #4{\\vskip#5\\special{em:graph #1}\\vss}\\hss}}\n" +
                "\\def\\pcx#1#2#3#4#5%  Einlesen von PCX-Files, MBE,15.10.1993\n" +
                "{\\parbox{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
                "\\vspace{-#5}\\vspace{#4}}}\n" +
                "\\def\\pcxt#1#2#3#4#5%  Einlesen von PCX-Files, MBE,15.10.1993\n" +
                "{\\parbox[t]{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
                "\\vspace{-#5}\\vspace{#4}}}\n" +
                "\\def\\pcxb#1#2#3#4#5%  Einlesen von PCX-Files, MBE,15.10.1993\n" +
                "{\\parbox[b]{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
                "\\vspace{-#5}\\vspace{#4}}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Positionierung von Texten:\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\n" +
                "\\newbox\\insertbox\n" +
                "\\long\\def\\position#1#2#3{{\\global\\setbox\\insertbox\\hbox{#3}\\unskip%\n" +
                "\\hskip#2\\makebox[0pt][l]{%\n" +
                "\\vtop to0pt{\\vskip#1\\vskip-\\ht\\insertbox\\copy\\insertbox\\vss}}%\n" +
                "\\unskip\\hskip-#2}}%\n" +
                "\\long\\def\\positionc#1#2#3{{\\global\\setbox\\insertbox\\hbox{#3}\\unskip%\n" +
                "\\hskip#2\\makebox[0pt][c]{%\n" +
                "\\vtop to0pt{\\vskip#1\\vskip-\\ht\\insertbox\\copy\\insertbox\\vss}}%\n" +
                "\\unskip\\hskip-#2}}%\n" +
                "\\def\\xposition#1#2{\\makebox[0mm][l]{\\hskip#1#2}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Beschriften von 70x73mm Etiketten\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\n" +
                "\\newdimen\\ypos\\newdimen\\xpos\n" +
                "\\long\\def\\Label#1#2#3{%\n" +
                "   \\ypos37.125mm\\multiply\\ypos by#1\\advance\\ypos by -37.125mm\n" +
                "   \\xpos70.000mm\\multiply\\xpos by#2\\advance\\xpos by -70.000mm\n" +
                "   \\advance\\ypos by21.00mm\\advance\\xpos by 5mm\n" +
                "   \\position{\\ypos}{\\xpos}{$\\vcenter{\n" +
                "   \\begin{minipage}{60mm}#3\\end{minipage}}$}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Diverse Definitionen:\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\n" +
                "% Schleife als \\long\\def:\n" +
                "\\long\\def\\LOOP#1\\repeat{\\long\\def\\iterate{#1\\relax\\expandafter\\iterate\\fi}%\n" +
                "\\iterate\\let\\iterate\\relax}\n" +
                "\n" +
                "\\def\\topfraction{1}\n" +
                "\\def\\bottomfraction{1}\n" +
                "\\def\\textfraction{0}\n" +
                "\n" +
                "\\def\\circled#1{\\bigcirc\\mkern-9mu\\hbox to 0pt{\\footnotesize\\hss#1\\hss}\\mkern9mu}\n" +
                "\\def\\1{} % macht gar nichts,dient nur zum Einfuegen vom \\index-Befehl\n" +
                "\\def\\2{} % macht gar nichts,dient nur zum Einfuegen vom \\index-Befehl\n" +
                "\n" +
                "\\def\\eq{&\\!\\!\\!\\!=\\!\\!\\!\\!&}\n" +
                "\\def\\nn{\\nonumber}\n" +
                "\\def\\MM{\\mbox{}}\n" +
                "\\def\\LL{{\\cal L}}\n" +
                "\\def\\unit#1{\\>{\\rm #1}}\n" +
                "\\def\\formelbox#1{\\fbox{$\\DD{\\VV\\quad#1\\quad}$}}\n" +
                "\\def\\promille{\\,\\, ^{\\rm o}\\mkern-1\\thinmuskip/_{\\mkern-1\\thinmuskip\\rm oo}}\n" +
                "\\def\\entspricht{=^{\\mkern-4.8\\thinmuskip^\\wedge}}\n" +
                "\\def\\eff{_{\\rm eff}}\n" +
                "\\def\\d{{\\rm d}}\n" +
                "\\def\\dd{\\,{\\rm d}}\n" +
                "\\def\\VERT{\\mathclose{\\,\\V{\\int}\\vrule\\,}}\n" +
                "\n" +
                "\\def\\bmatrix#1{\\left[\\matrix{#1}\\right]}\n" +
                "\\def\\UB#1#2{\\mathinner{\\underbrace{#1}_{#2}}}\n" +
                "\\def\\OB#1#2{\\mathinner{\\overbrace{#1}_{#2}}}\n" +
                "\n" +
                "\\def\\UU#1{\\underline{#1}}\n" +
                "\\def\\UUU#1{\\underline{\\underline{#1}}}\n" +
                "\\def\\TT#1{{\\textstyle{#1}}}\n" +
                "\\def\\DD#1{{\\displaystyle{#1}}}\n" +
                "\\def\\SS#1{{\\scriptstyle{#1}}}\n" +
                "\\def\\SSS#1{{\\scriptscriptstyle{#1}}}\n" +
                "\\def\\VV{\\vphantom{{(\\over(}}}\n" +
                "\\def\\H#1{{\\hphantom{#1}}}\n" +
                "\\def\\V#1{{\\vphantom{#1}}}\n" +
                "\n" +
                "\\def\\N{\\noalign{\\smallskip}}\n" +
                "\\def\\NN{\\noalign{\\medskip}}\n" +
                "\\def\\NNN{\\noalign{\\bigskip}}\n" +
                "\n" +
                "\\def\\Re{\\mathop{\\rm Re}\\nolimits}\n" +
                "\\def\\Im{\\mathop{\\rm Im}\\nolimits}\n" +
                "\\def\\e#1{\\mathinner{\\mathop{\\rm e}^{#1}\\nolimits}}\n" +
                "\\def\\arg{\\mathop{\\rm arg}\\nolimits}\n" +
                "\n" +
                "\\let\\theta=\\vartheta\n" +
                "\\let\\epsilon=\\varepsilon\n" +
                "\\let\\phi=\\varphi\n" +
                "\n" +
                "\\def\\symboltable{%\n" +
                "\\begin{tabular}{|c||c|c|c|c|c|c|c|c|c|c|}\n" +
                "\\hline &$0$&$1$&$2$&$3$&$4$&$5$&$6$&$7$&$8$&$9$ \\\\\\hline\\hline\n" +
                "$000$&\\symbol{000} &\\symbol{001} &\\symbol{002} &\\symbol{003} &\\symbol{004} &\\symbol{005} &\\symbol{006} &\\symbol{007} &\\symbol{008} &\\symbol{009} \\\\ \\hline\n" +
                "$010$&\\symbol{010} &\\symbol{011} &\\symbol{012} &\\symbol{013} &\\symbol{014} &\\symbol{015} &\\symbol{016} &\\symbol{017} &\\symbol{018} &\\symbol{019} \\\\ \\hline\n" +
                "$020$&\\symbol{020} &\\symbol{021} &\\symbol{022} &\\symbol{023} &\\symbol{024} &\\symbol{025} &\\symbol{026} &\\symbol{027} &\\symbol{028} &\\symbol{029} \\\\ \\hline\n" +
                "$030$&\\symbol{030} &\\symbol{031} &\\symbol{032} &\\symbol{033} &\\symbol{034} &\\symbol{035} &\\symbol{036} &\\symbol{037} &\\symbol{038} &\\symbol{039} \\\\ \\hline\n" +
                "$040$&\\symbol{040} &\\symbol{041} &\\symbol{042} &\\symbol{043} &\\symbol{044} &\\symbol{045} &\\symbol{046} &\\symbol{047} &\\symbol{048} &\\symbol{049} \\\\ \\hline\n" +
                "$050$&\\symbol{050} &\\symbol{051} &\\symbol{052} &\\symbol{053} &\\symbol{054} &\\symbol{055} &\\symbol{056} &\\symbol{057} &\\symbol{058} &\\symbol{059} \\\\ \\hline\n" +
                "$060$&\\symbol{060} &\\symbol{061} &\\symbol{062} &\\symbol{063} &\\symbol{064} &\\symbol{065} &\\symbol{066} &\\symbol{067} &\\symbol{068} &\\symbol{069} \\\\ \\hline\n" +
                "$070$&\\symbol{070} &\\symbol{071} &\\symbol{072} &\\symbol{073} &\\symbol{074} &\\symbol{075} &\\symbol{076} &\\symbol{077} &\\symbol{078} &\\symbol{079} \\\\ \\hline\n" +
                "$080$&\\symbol{080} &\\symbol{081} &\\symbol{082} &\\symbol{083} &\\symbol{084} &\\symbol{085} &\\symbol{086} &\\symbol{087} &\\symbol{088} &\\symbol{089} \\\\ \\hline\n" +
                "$090$&\\symbol{090} &\\symbol{091} &\\symbol{092} &\\symbol{093} &\\symbol{094} &\\symbol{095} &\\symbol{096} &\\symbol{097} &\\symbol{098} &\\symbol{099} \\\\ \\hline\n" +
                "$100$&\\symbol{100} &\\symbol{101} &\\symbol{102} &\\symbol{103} &\\symbol{104} &\\symbol{105} &\\symbol{106} &\\symbol{107} &\\symbol{108} &\\symbol{109} \\\\ \\hline\n" +
                "$110$&\\symbol{110} &\\symbol{111} &\\symbol{112} &\\symbol{113} &\\symbol{114} &\\symbol{115} &\\symbol{116} &\\symbol{117} &\\symbol{118} &\\symbol{119} \\\\ \\hline\n" +
                "$120$&\\symbol{120} &\\symbol{121} &\\symbol{122} &\\symbol{123} &\\symbol{124} &\\symbol{125} &\\symbol{126} &\\symbol{127} &\\symbol{128} &\\symbol{129} \\\\ \\hline\n" +
                "$130$&\\symbol{130} &\\symbol{131} &\\symbol{132} &\\symbol{133} &\\symbol{134} &\\symbol{135} &\\symbol{136} &\\symbol{137} &\\symbol{138} &\\symbol{139} \\\\ \\hline\n" +
                "$140$&\\symbol{140} &\\symbol{141} &\\symbol{142} &\\symbol{143} &\\symbol{144} &\\symbol{145} &\\symbol{146} &\\symbol{147} &\\symbol{148} &\\symbol{149} \\\\ \\hline\n" +
                "$150$&\\symbol{150} &\\symbol{151} &\\symbol{152} &\\symbol{153} &\\symbol{154} &\\symbol{155} &\\symbol{156} &\\symbol{157} &\\symbol{158} &\\symbol{159} \\\\ \\hline\n" +
                "$160$&\\symbol{160} &\\symbol{161} &\\symbol{162} &\\symbol{163} &\\symbol{164} &\\symbol{165} &\\symbol{166} &\\symbol{167} &\\symbol{168} &\\symbol{169} \\\\ \\hline\n" +
                "$170$&\\symbol{170} &\\symbol{171} &\\symbol{172} &\\symbol{173} &\\symbol{174} &\\symbol{175} &\\symbol{176} &\\symbol{177} &\\symbol{178} &\\symbol{179} \\\\ \\hline\n" +
                "$180$&\\symbol{180} &\\symbol{181} &\\symbol{182} &\\symbol{183} &\\symbol{184} &\\symbol{185} &\\symbol{186} &\\symbol{187} &\\symbol{188} &\\symbol{189} \\\\ \\hline\n" +
                "$190$&\\symbol{190} &\\symbol{191} &\\symbol{192} &\\symbol{193} &\\symbol{194} &\\symbol{195} &\\symbol{196} &\\symbol{197} &\\symbol{198} &\\symbol{199} \\\\ \\hline\n" +
                "$200$&\\symbol{200} &\\symbol{201} &\\symbol{202} &\\symbol{203} &\\symbol{204} &\\symbol{205} &\\symbol{206} &\\symbol{207} &\\symbol{208} &\\symbol{209} \\\\ \\hline\n" +
                "$210$&\\symbol{210} &\\symbol{211} &\\symbol{212} &\\symbol{213} &\\symbol{214} &\\symbol{215} &\\symbol{216} &\\symbol{217} &\\symbol{218} &\\symbol{219} \\\\ \\hline\n" +
                "$220$&\\symbol{220} &\\symbol{221} &\\symbol{222} &\\symbol{223} &\\symbol{224} &\\symbol{225} &\\symbol{226} &\\symbol{227} &\\symbol{228} &\\symbol{229} \\\\ \\hline\n" +
                "$230$&\\symbol{230} &\\symbol{231} &\\symbol{232} &\\symbol{233} &\\symbol{234} &\\symbol{235} &\\symbol{236} &\\symbol{237} &\\symbol{238} &\\symbol{239} \\\\ \\hline\n" +
                "$240$&\\symbol{240} &\\symbol{241} &\\symbol{242} &\\symbol{243} &\\symbol{244} &\\symbol{245} &\\symbol{246} &\\symbol{247} &\\symbol{248} &\\symbol{249} \\\\ \\hline\n" +
                "$250$&\\symbol{250} &\\symbol{251} &\\symbol{252} &\\symbol{253} &\\symbol{254} &\\symbol{255} &             &             &             &             \\\\ \\hline\n" +
                "\\end{tabular}\n" +
                "}\n" +
                "\n" +
                "% Cloze-Fragen-Platzhalter\n" +
                "\\def\\clozequestion{\n" +
                "\t\\colorbox{lightyellow}{\\fbox{\\raisebox{25pt}{\\hbox to 30mm{}}}}  % mit Rahmen\n" +
                "\t%\\colorbox{lightyellow}{\\raisebox{25pt}{\\hbox to 30mm{}}}\t     % ohne Rahmen\n" +
                "}\n" +
                "%\\def\\clozequestion{\\rule{30mm}{1pt}}\n" +
                "\n" +
                "%--------------------------------Einstellungen\n" +
                "\\definecolor{lightyellow}{rgb}{1,1,0.8}\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\pagestyle{empty}\n" +
                "\n" +
                "%------------------------------------------------------------------------------------\n" +
                "\\newcounter{bspnummer}\n" +
                "\\def\\v1{\\smallskip\\par}\n" +
                "\\def\\jpgn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}}\n" +
                "\\def\\jpgd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpgkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage} }\n" +
                "\\def\\jpgm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpggr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg} \\end{minipage} }\n" +
                "\\def\\pdfn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}}\n" +
                "\\def\\pdfd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage} }\n" +
                "\\def\\pdfm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfgr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf} \\end{minipage} }\n" +
                "\n" +
                "    %  Punkte Angabe\n" +
                "%-----------------------------------------------------------------------------------\n" +
                "% Gruppe als Parameter\n" +
                "\\def\\testkopf#1{\\begin{tabular}{|p{12mm}|p{14mm}|p{54mm}|p{5mm}|p{25mm}|p{10mm}|p{13mm}|p{25mm}|}\n" +
                "\\hline\n" +
                "Geg.&Klasse&\\Arbeit&Gr.&Name&KatNr&Prozent&Note\\\\\n" +
                "\\hline\n" +
                "\\Gegenstand&\\Klasse&\\Testnummer&#1&&&&\\medskip\\\\\n" +
                "\\hline\n" +
                "\\end{tabular}\\setcounter{bspnummer}{0}\\\\\n" +
                "%\\begin{tabular}{|p{10mm}|p{10mm}|p{138mm}|p{18mm}|}\n" +
                "%\\hline Nr.&Soll&Angabe&Ist\\\\ \\hline \\end{tabular}\\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "%Beispielkopf\n" +
                "\\def\\testbsp#1{\\stepcounter{bspnummer}\\begin{tabular}{|p{25mm}|p{25mm}|p{130mm}}\n" +
                "\\hline Bsp. \\the\\value{bspnummer}&Soll: #1& Ist: \\\\\\end{tabular} \\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "% -------------------------------- Source - Code - Formatierung----------------\n" +
                "\\newcount\\Sourcenummer\\Sourcenummer=0\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\lstset{frame=ltrb,framesep=5pt,basicstyle=\\small,breaklines=true,\n" +
                "  keywordstyle=\\ttfamily\\color{OliveGreen},numbers=left,\n" +
                "  identifierstyle=\\ttfamily\\color{CadetBlue}\\bfseries,commentstyle=\\color{Brown},\n" +
                "  stringstyle=\\ttfamily\\color{Orange}}\n" +
                "\\lstset{literate=\n" +
                "    {Ö}{{\\\"O}}1\n" +
                "    {Ä}{{\\\"A}}1\n" +
                "    {Ü}{{\\\"U}}1\n" +
                "    {ß}{{\\ss}}1\n" +
                "    {ü}{{\\\"u}}1\n" +
                "    {ä}{{\\\"a}}1\n" +
                "    {ö}{{\\\"o}}1\n" +
                "    {~}{{\\textasciitilde}}1\n" +
                "} \n" +
                "\n" +
                "% ------------------------- Sonderzeichen ------------------------------------\n" +
                "\\def\\bs{$\\backslash$}             \n" +
                "\\def\\lgk{$\\lbrace$}               % Geschwungenen Klammer links\n" +
                "\\def\\rgk{$\\rbrace$}      \n" +
                "\\def\\tild{$\\sim$}                 % Tilde\n" +
                "\\def\\hk{\\textquotesingle}         % einfaches Hochkomma\n" +
                "\\def\\hkb{\\textasciigrave}\t        % einfaches schräges Hochkomma\n" +
                "\\def\\prozent{\\textdiscount}       % Prozentzeichen\n" +
                "\\def\\dach{$^\\wedge$}  \t\n" +
                "\\def\\dollar{\\$}\n" +
                "\\def\\raute{$\\sharp$}\n" +
                "%größer  $>$\n" +
                "%kleiner $<$\n" +
                "%senktrechter Strich $\\mid$\n" +
                "%---------------------------------- Pfeile\n" +
                "\\def\\pfeillr{$\\longleftrightarrow$}\n" +
                "\\def\\pfeil{$\\Rightarrow$}\n" +
                "\n" +
                "% ------------------------ Textformatierungen --------------------------------\n" +
                "%---------------------------------- Blickfangpunkte\n" +
                "\\def\\bitem{\\begin{itemize} \\item}\n" +
                "\\def\\eitem{\\end{itemize}}\n" +
                "\\long\\def\\sitem#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}} -& #1 \\end{tabular}\\\\}\n" +
                "%---------------------------------- Einrücken\n" +
                "\\long\\def\\tab#1{\\makebox[#1\\textwidth][1]{~}}  \n" +
                "\\def\\tabe{\\tab{0.1}}\n" +
                "\\def\\tabm{\\tab{0.3}}\n" +
                "\\def\\cent#1{\\begin{center} #1 \\end{center}}\n" +
                "%----------------------------------------------------\n" +
                "\\long\\def\\mp#1{\\begin{minipage}{0.85\\textwidth} #1 \\end{minipage}}\n" +
                "\\long\\def\\itab#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}}& #1\\\\ \\end{tabular}\\\\}\n" +
                "\n" +
                "\\begin{document}\n",
                false, false, "Style-Information für Reifeprüfungsangabe (mündlich)", true);
        set(moodleSty,
                "\\usepackage{amssymb}\n" +
                "\\usepackage[utf8]{inputenc}\n" +
                "\\usepackage[american,naustrian]{babel}\n" +
                "\\usepackage{makeidx}\n" +
                "\\usepackage{color}\n" +
                "\\usepackage{xcolor}\n" +
                "\\usepackage{listings}\n" +
                "\\usepackage{float}\n" +
                "\\usepackage{latexsym}\n" +
                "\\usepackage{array}\n" +
                "\\usepackage{longtable}\n" +
                "\\usepackage{tabularx}\n" +
                "\\usepackage{textcomp}\n" +
                "\\usepackage{verbatim}\n" +
                "\\usepackage{ifthen}\n" +
                "\\usepackage{hyperref}\n" +
                "\\usepackage{multirow}\n" +
                "\\usepackage{pdfpages}\n" +
                "\\usepackage{marvosym}\n" +
                "\\usepackage{twoopt}\n" +
                "\\usepackage{picinpar}\n" +
                "\\usepackage{graphicx}\n" +
                "\\usepackage{ulem}\n" +
                "\\usepackage{amsmath}\n" +
                "\\usepackage[left]{eurosym}\n" +
                "\\DeclareUnicodeCharacter{20AC}{\\text{\\euro}}\n" +
                "\n" +
                "%-------------------------------- Seitenformatierungen\n" +
                "\\def\\PageTest{\n" +
                "\t\\voffset -10.5mm             \\advance\\voffset        by -20mm\n" +
                "\t\\hoffset -0.5mm\n" +
                "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -20mm\n" +
                "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -20mm\n" +
                "\t\\textwidth150mm              \\advance\\textwidth      by  40mm\n" +
                "\t\\textheight640pt             \\advance\\textheight     by  40mm\n" +
                "\t\\parskip3pt plus2pt\n" +
                "\t\\parindent0pt\n" +
                "\t\\pagestyle{empty}\n" +
                "}\n" +
                "\\def\\PageQuestion{\n" +
                "\t\\voffset -10.5mm              \\advance\\voffset        by -10mm\n" +
                "\t\\hoffset -0.5mm\n" +
                "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -10mm\n" +
                "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -10mm\n" +
                "\t\\textwidth150mm              \\advance\\textwidth      by  20mm\n" +
                "\t\\textheight640pt             \\advance\\textheight     by  35mm\n" +
                "\t\\parskip3pt plus2pt\n" +
                "\t\\parindent0pt\n" +
                "\t%\\pagestyle{empty}\n" +
                "\t\\setcounter{page}{1}\n" +
                "\t\\pagenumbering{arabic}\n" +
                "\t\\pagestyle{plain}\n" +
                "}\n" +
                "\\def\\PageNormal{\n" +
                "\t\\voffset -10.5mm              \\advance\\voffset        by -10mm\n" +
                "\t\\hoffset -0.5mm\n" +
                "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -10mm\n" +
                "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -10mm\n" +
                "\t\\textwidth150mm              \\advance\\textwidth      by  20mm\n" +
                "\t\\textheight640pt             \\advance\\textheight     by  35mm\n" +
                "\t\\parskip3pt plus2pt\n" +
                "\t\\parindent0pt\n" +
                "\t\\setcounter{page}{1}\n" +
                "\t\\pagenumbering{arabic}\n" +
                "\t\\pagestyle{plain}\n" +
                "}\n" +
                "\n" +
                "% ------------------------ allgemeine Definitionen ----------------------------\n" +
                "\\def\\titel#1{\n" +
                "  \\pagenumbering{roman}\t\n" +
                "  \\title{#1} \n" +
                "  \\author{\\name}\n" +
                "  \\maketitle\n" +
                "  \\setcounter{page}{1} \n" +
                "  \\tableofcontents\n" +
                "  \\clearpage\n" +
                "  \\pagenumbering{arabic}\n" +
                "}\n" +
                "\n" +
                "% Cloze-Fragen-Platzhalter\n" +
                "\\def\\clozequestion{\n" +
                "\t\\colorbox{lightyellow}{\\fbox{\\raisebox{25pt}{\\hbox to 30mm{}}}}  % mit Rahmen\n" +
                "\t%\\colorbox{lightyellow}{\\raisebox{25pt}{\\hbox to 30mm{}}}\t     % ohne Rahmen\n" +
                "}\n" +
                "%\\def\\clozequestion{\\rule{30mm}{1pt}}\n" +
                "\n" +
                "%--------------------------------Einstellungen\n" +
                "\\definecolor{lightyellow}{rgb}{1,1,0.8}\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\addtolength{\\topmargin}{-20pt}\n" +
                "\\addtolength{\\textheight}{10pt}\t \n" +
                "\\pagestyle{empty}\n" +
                "%------------------------------------------------------------------------------------\n" +
                "\\def\\Klasse{}\n" +
                "\\def\\Gegenstand{}\n" +
                "\\def\\Arbeit{Bezeichnung}\n" +
                "\\def\\Testnummer{1.}\n" +
                "\\def\\Datum{}\n" +
                "%------------------------------------------------------------------------------------\n" +
                "\\newcounter{bspnummer}\n" +
                "\\def\\v1{\\smallskip\\par}\n" +
                "\\def\\jpgn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}}\n" +
                "\\def\\jpgd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpgkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage} }\n" +
                "\\def\\jpgm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpggr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg} \\end{minipage} }\n" +
                "\\def\\pdfn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}}\n" +
                "\\def\\pdfd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage} }\n" +
                "\\def\\pdfm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfgr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf} \\end{minipage} }\n" +
                "\n" +
                "    %  Punkte Angabe\n" +
                "%-----------------------------------------------------------------------------------\n" +
                "% Gruppe als Parameter\n" +
                "\\def\\testkopf#1{\\begin{tabular}{|p{12mm}|p{14mm}|p{54mm}|p{5mm}|p{25mm}|p{10mm}|p{13mm}|p{25mm}|}\n" +
                "\\hline\n" +
                "Geg.&Klasse&\\Arbeit&Gr.&Name&KatNr&Prozent&Note\\\\\n" +
                "\\hline\n" +
                "\\Gegenstand&\\Klasse&\\Testnummer&#1&&&&\\medskip\\\\\n" +
                "\\hline\n" +
                "\\end{tabular}\\setcounter{bspnummer}{0}\\\\\n" +
                "%\\begin{tabular}{|p{10mm}|p{10mm}|p{138mm}|p{18mm}|}\n" +
                "%\\hline Nr.&Soll&Angabe&Ist\\\\ \\hline \\end{tabular}\\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "%Beispielkopf\n" +
                "\\def\\testbsp#1{\\stepcounter{bspnummer}\\begin{tabular}{|p{25mm}|p{25mm}|p{130mm}}\n" +
                "\\hline Bsp. \\the\\value{bspnummer}&Soll: #1& Ist: \\\\\\end{tabular} \\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "% -------------------------------- Source - Code - Formatierung----------------\n" +
                "\\newcount\\Sourcenummer\\Sourcenummer=0\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\lstset{frame=ltrb,framesep=5pt,basicstyle=\\small,breaklines=true,\n" +
                "  keywordstyle=\\ttfamily\\color{OliveGreen},numbers=left,\n" +
                "  identifierstyle=\\ttfamily\\color{CadetBlue}\\bfseries,commentstyle=\\color{Brown},\n" +
                "  stringstyle=\\ttfamily\\color{Orange}}\n" +
                "\\lstset{literate=\n" +
                "    {Ö}{{\\\"O}}1\n" +
                "    {Ä}{{\\\"A}}1\n" +
                "    {Ü}{{\\\"U}}1\n" +
                "    {ß}{{\\ss}}1\n" +
                "    {ü}{{\\\"u}}1\n" +
                "    {ä}{{\\\"a}}1\n" +
                "    {ö}{{\\\"o}}1\n" +
                "    {~}{{\\textasciitilde}}1\n" +
                "} \n" +
                "\n" +
                "% ------------------------- Sonderzeichen ------------------------------------\n" +
                "\\def\\bs{$\\backslash$}             \n" +
                "\\def\\lgk{$\\lbrace$}               % Geschwungenen Klammer links\n" +
                "\\def\\rgk{$\\rbrace$}      \n" +
                "\\def\\tild{$\\sim$}                 % Tilde\n" +
                "\\def\\hk{\\textquotesingle}         % einfaches Hochkomma\n" +
                "\\def\\hkb{\\textasciigrave}\t        % einfaches schräges Hochkomma\n" +
                "\\def\\prozent{\\textdiscount}       % Prozentzeichen\n" +
                "\\def\\dach{$^\\wedge$}  \t\n" +
                "\\def\\dollar{\\$}\n" +
                "\\def\\raute{$\\sharp$}\n" +
                "%größer  $>$\n" +
                "%kleiner $<$\n" +
                "%senktrechter Strich $\\mid$\n" +
                "%---------------------------------- Pfeile\n" +
                "\\def\\pfeillr{$\\longleftrightarrow$}\n" +
                "\\def\\pfeil{$\\Rightarrow$}\n" +
                "\n" +
                "% ------------------------ Textformatierungen --------------------------------\n" +
                "%---------------------------------- Blickfangpunkte\n" +
                "\\def\\bitem{\\begin{itemize} \\item}\n" +
                "\\def\\eitem{\\end{itemize}}\n" +
                "\\long\\def\\sitem#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}} -& #1 \\end{tabular}\\\\}\n" +
                "%---------------------------------- Einrücken\n" +
                "\\long\\def\\tab#1{\\makebox[#1\\textwidth][1]{~}}  \n" +
                "\\def\\tabe{\\tab{0.1}}\n" +
                "\\def\\tabm{\\tab{0.3}}\n" +
                "\\def\\cent#1{\\begin{center} #1 \\end{center}}\n" +
                "%----------------------------------------------------\n" +
                "\\long\\def\\mp#1{\\begin{minipage}{0.85\\textwidth} #1 \\end{minipage}}\n" +
                "\\long\\def\\itab#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}}& #1\\\\ \\end{tabular}\\\\}\n" +
                "\n" +
                "%------------------- Literaturverzeichniseintrag\n" +
                "\\def\\Autor#1{{#1:}}\n" +
                "\\def\\Titel#1{{\\sl #1.}}\n" +
                "\\def\\Verlag#1{#1.}\n" +
                "\\def\\literatur#1#2#3#4{\\bibitem{#1}{#2:}{\\sl #3.}#4.}\n" +
                "\\makeindex  \n" +
                "\n",
                false, false, "Tex-Packages, die für die Erzeugung von PDF-Dokumneten geladen werden", true);
    }
}
