/*
 * Models a pointer multimeter as a question plugin. It draws the device image with a range knob
 * and a pointer, turns mouse events into changes of mode, range position and pointer, and converts
 * between pointer position and a measured value using per-range tables. The three fields mode, mbs
 * and Z are the whole answer state: LEgetLoesung writes them as "mode;mbs;Z;" and LEsetLoesung and
 * score read them back. parseLEParams sets the input mode and view value, and parseDrawParams sets
 * display options before paint. Geometry, range tables, autoset and internal resistances exist
 * only for UNIGOR; other devices fall through to default branches.
 */
package plugins.multimeter;

import at.letto.dto.enums.Score;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcBewertung;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;

import daten.database.Answer;
import daten.database.SubQuestion;
import daten.moodle.ScoreInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import letto.Conf;

import plugins.PluginEvent;
import plugins.QuestionPluginLE;

/**
 * Erzeugt Messgeräte:	UNIGOR
 * 
 * Params=
 * 		Messgeräte; debug; <var>
 */
public class MultiMeter extends QuestionPluginLE{
	private static final String VERSION = "1.0";
    public String getPluginVersion() {return VERSION;}

	/**
	 * Only UNIGOR has geometry and range tables here; the other names are accepted by the
	 * constructor but reach only default branches.
	 */
	public static enum MG {UNIGOR,NORMAMETER,CA5001,CA5011,EPM8705,ESCORT97,GANZUNIV1,LM1010,MX0090,PX120,STA100,STcosf,STHz,STV,STV2,STV500,WATTMETER,WM01};
	/**
	 * Selects which table triple getMB reads (UP*, UM* or UW*) and is the first field of the
	 * answer string.
	 */
	public static enum MODE {PLUS,MINUS,WECHSEL};
	/**
	 * INPUT and INPUTAC let the user drag the pointer; VIEW and VIEWAC make LEevent set the
	 * pointer from viewWert and make score check only the pointer band.
	 */
	public static enum INPUTMODE {INPUT,VIEW,INPUTAC,VIEWAC};
    // images sind statisch (keine Daten müssen neu eingeladen werden)
	public static final Hashtable<String,Image> images=new Hashtable<String,Image>();
	
	/**
	 * Caches by name in the shared static table; null is returned when reading fails or ImageIO
	 * cannot decode the data, and such results are not cached, so a later call tries again.
	 */
	public static Image getImage(String name) {
		if(images.containsKey(name)) return images.get(name);
		try {
			Image img=ImageIO.read(Conf.getResourceAsStream("plugins/multimeter/image/"+name));
			if(img==null) return null;
			images.put(name, img);
			return img;
		} catch (IOException e) {return null;}
	}
	
	/**
	 * Draws at the origin at native size; callers build names as device name plus ".jpg" or
	 * "back.jpg".
	 */
	public void drawImage(Graphics2D g,String name) {
    	Image img = getImage(name);
    	if(name!=null) g.drawImage(img, 0, 0,null);
	}
    
	// Skala-Paramater:
	public static enum MBMODE {OFF,LINEAR,INVERS,OHMSCH};
	
	/**
	 * One measuring range: the characteristic, the full-scale value with unit, and Zmax, the
	 * pointer fraction at the scale end. getAnzeige and setAnzeige are inverse mappings over these
	 * three values.
	 */
	public static class MessBereich{
		public final MBMODE mbMode; // Kennlinie
		public final CalcErgebnis MB; // Messbereichsendwert
		public final double Zmax;     // Erreichte Zahl auf Anzeigeskala
		public MessBereich(MBMODE mbMode, CalcErgebnis mB, double zmax) {
			this.mbMode = mbMode;
			MB = mB;
			Zmax = zmax;
		}
	}
	/**
	 * Indexed by knob position mbs (0..35, Manz=36); each mode's three tables must stay the same
	 * length and aligned. Positions 2..14 are voltage ranges from 1kV down to 1mV and 22..35 are
	 * current ranges from 1uA up to 3.16A; "1" with OFF marks a position that has no range in this
	 * mode.
	 */
	static private String[] UPmbx={"1","1","1kV","316V","100V","31.6V","10V","3.16V","1V","316mV","100mV","31.6mV","10mV","3.16mV","1mV",
		"1","1","1","1","1","1","1","1uA","3.16uA","10uA","31.6uA","100uA","316uA","1mA","3.16mA","10mA","31.6mA","0.1A","0.316A","1A","3.16A"};
	static private MBMODE[] UPmbmx={MBMODE.OFF,MBMODE.OFF,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,
		MBMODE.OFF,MBMODE.OFF,MBMODE.OFF,MBMODE.OFF,MBMODE.OFF,MBMODE.OFF,MBMODE.OFF,
		MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR};
	/**
	 * 0.99 marks positions 15..17 and 19..21, so on those ranges the scale end lies just short of
	 * the full pointer sweep.
	 */
	static private double[] UPZmaxx={1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,
		0.99,0.99,0.99,1.0,0.99,0.99,0.99,
		1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0};
	
	/**
	 * In MINUS mode the voltage and current ends are negative, and positions 15..21 hold
	 * resistance ranges with the OHMSCH curve; position 18 has no range.
	 */
	static private String[] UMmbx={"1","1","-1kV","-316V","-100V","-31.6V","-10V","-3.16V","-1V","-316mV","-100mV","-31.6mV","-10mV","-3.16mV","-1mV",
		"1000kOhm","100kOhm","10kOhm","1","1000Ohm","100Ohm","10Ohm",
		"-1uA","-3.16uA","-10uA","-31.6uA","-100uA","-316uA","-1mA","-3.16mA","-10mA","-31.6mA","-0.1A","-0.316A","-1A","-3.16A"};
	static private MBMODE[] UMmbmx={MBMODE.OFF,MBMODE.OFF,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,
		MBMODE.OHMSCH,MBMODE.OHMSCH,MBMODE.OHMSCH,MBMODE.OFF,MBMODE.OHMSCH,MBMODE.OHMSCH,MBMODE.OHMSCH,
		MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR};
	static private double[] UMZmaxx={1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,
		0.99,0.99,0.99,1.0,0.99,0.99,0.99,
		1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0};
	
	/**
	 * In WECHSEL mode positions 15..21 hold capacitance ranges with the INVERS curve; voltage and
	 * current match PLUS.
	 */
	static private String[] UWmbx={"1","1","1kV","316V","100V","31.6V","10V","3.16V","1V","316mV","100mV","31.6mV","10mV","3.16mV","1mV",
		"1nF","10nF","100nF","1","1uF","10uF","100uF",
		"1uA","3.16uA","10uA","31.6uA","100uA","316uA","1mA","3.16mA","10mA","31.6mA","0.1A","0.316A","1A","3.16A"};
	static private MBMODE[] UWmbmx={MBMODE.OFF,MBMODE.OFF,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,
		MBMODE.INVERS,MBMODE.INVERS,MBMODE.INVERS,MBMODE.OFF,MBMODE.INVERS,MBMODE.INVERS,MBMODE.INVERS,
		MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR,MBMODE.LINEAR};
	static private double[] UWZmaxx={1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,
		0.99,0.99,0.99,1.0,0.99,0.99,0.99,
		1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0};
	
	// Position des letzten Ereignisses in LE-Koordinaten
	int x,y;
	
	private MG messgeraet;
	private MODE mode=MODE.PLUS;
	/**
	 * Must stay within 0..Manz-1 because getMB indexes the tables with it.
	 */
	private int mbs=0; // Messbereichsstellung
	/**
	 * LEpaint clamps it to -0.1..1.1; paint sets -1 when no scale is shown.
	 */
	private double Z=0.0; // Zeigerstellung 0..1(1.1) 
	/**
	 * Loaded from the first answer in parseLEParams and shown by LEevent in view mode.
	 */
	private CalcErgebnis viewWert; // $Wert für view-modus
	
	
	// Geometrien:
	private int MSx,MSy,MSr,Manz=1; // Mittelpunkt+Radius+Anzahl Messbereiche
	private int ZMx,ZMy,Zl,Zlmin;   // Mittelpunkt+Radius+Zeigerradius des Zeigers
	private int Z0x,Z0y,ZMaxx,ZMaxy; // Positionen von Minimum,Maximum der Skala
	/**
	 * Angles of the scale ends relative to the pointer pivot. For UNIGOR, Zarg0 = -atan(262/336) ≈
	 * -0.662 rad and ZargMax = atan(250/341) ≈ 0.633 rad.
	 */
	private double Zarg0,ZargMax;    // Winkel von Minimum,Maximum der Skala
	
	private boolean debug=false;
	private String var="";
	private boolean skala=true; // Skala anzeigen
	/**
	 * Value of the draw-parameter variable; paint autosets the range and pointer from it.
	 */
	private CalcErgebnis anzeigeWert=null;
	/**
	 * Set by "ac" or "~" in the draw parameters; makes autoset choose WECHSEL for voltages and
	 * currents.
	 */
	boolean ac=false;
	INPUTMODE inputmode=INPUTMODE.INPUT;
	boolean backside=false;
	
	/**
	 * Raw plugin parameters of the SubQuestion, stored by parseLEParams.
	 */
	String params="";
	
	public MultiMeter(String name,String params) {
		super(name,params);
		messgeraet=MG.UNIGOR;
		// Default: Größe=Bildgröße
		LEwidth=1000;LEheight=1000;width=1000;height=1000;
		// Tokens are split at ';' or ','. Device names match case-insensitively and the last one
		// wins; a device name is never taken as the variable.
		for(String p:params.split("[;,]")) {
			p=p.trim();
			if(p.length()>0) {
				if(p.equalsIgnoreCase("debug")) debug=true;
				boolean geraet=false;
				for(MG m:MG.values()) {
					if(p.equalsIgnoreCase(m.toString())) {messgeraet=m; geraet=true;}
				}
				if(!geraet && p.matches("^[RIUC][a-zA-Z0-9]*")) var=p; // Variable R..,U..,I..,C...
			}
		}
		// Only UNIGOR sets coordinates; other devices keep zeros and Manz=1.
		switch(messgeraet) {
		case UNIGOR:
			MSx=332; MSy=710; MSr=130; Manz=36;
			ZMx=340; ZMy=467; Zl=430; Zlmin=100;
			Z0x=78; Z0y=131; ZMaxx=590; ZMaxy=126;
			break;
		default:
			break;
		}
		// Feste Werte:
		Zarg0=-Math.atan((double)(ZMx-Z0x)/(ZMy-Z0y));
		ZargMax=Math.atan((double)(ZMaxx-ZMx)/(ZMy-ZMaxy));
	}
	
	
	/**
	 * Draws in LE coordinates: the back image alone if backside is set, otherwise debug text, the
	 * front image, and the UNIGOR overlays of mode marker, knob and pointer.
	 */
	public void LEpaint(Graphics2D g) {
		
		if(backside) {
			drawImage(g, messgeraet.toString()+"back.jpg");
			return;
		}
		
		// Debugmeldungen:
		if(debug) {
			g.setColor(Color.black);
			g.drawString(x+","+y, 800, 100);
			g.drawString("mbs="+mbs, 800, 120);
			g.drawString("mode="+mode,800,140);
			MessBereich mb=getMB();
			g.drawString("MB: "+mb.mbMode+" "+mb.MB,800,160);
			if(getAnzeige()!=null) g.drawString("wert="+getAnzeige().toString(new PrintPrecision()),800,180);
		}
		
		// Hintergrundbild:
        drawImage(g, messgeraet.toString()+".jpg");
		switch(messgeraet) {
		case UNIGOR:
			g.setColor(Color.black);
			g.fillRect(231, 947, 204, 46); // Hintergrund für Messbereichswahl
			// selected Modus:
			g.setColor(Color.white);
			// Marker x positions 300, 332 and 364 are the centres of the mode click zones tested
			// in LEevent.
			int h=300;
			switch(mode) {
			case PLUS:		h=300; break;
			case MINUS:		h=332; break;
			case WECHSEL:	h=364; break;
			}
			g.fillPolygon(new int[]{h-10,h,h+10},new int[]{993,947,993},3);
			
			// Drehspule:
			g.setColor(new Color(100,130,150));
			g.fillOval(MSx-MSr, MSy-MSr, 2*MSr, 2*MSr);
			
			// Messbereichswahl:
			g.setColor(Color.black);
			// Rotates around the knob centre and undoes both steps in reverse order so later
			// drawing uses unrotated coordinates. With mbs=9, f=π/2 and the knob turns a quarter
			// turn counterclockwise on screen.
			g.translate(MSx, MSy);
			double f=2*Math.PI*mbs/Manz;
			g.rotate(-f);
			g.fillRect(-8, -MSr, 16, 2*MSr);
			g.setColor(Color.white);
			// The white stripe marks the knob's pointing end, which sits at the top when mbs=0.
			g.fillRect(-1, -MSr, 2, 40);
			g.rotate(f);
			g.translate(-MSx, -MSy);
			// Zeigerdrehung:
			if(Z>1.1) Z=1.1; if(Z<-0.1) Z=-0.1;
			if(skala) {
				g.translate(ZMx, ZMy);
				// The polygon points along +y (down), so π turns it upward. At Z=0 the angle is
				// π-0.662 and the pointer aims at the scale start (78,131).
				f=Math.PI+Zarg0+(ZargMax-Zarg0)*Z;
				g.rotate(f);
				g.setColor(Color.red);
				g.fillPolygon(new int[]{-3,-1,1,3},new int[]{Zlmin,Zl,Zl,Zlmin}, 4);
				g.rotate(-f);
				g.translate(-ZMx, -ZMy);
			}
			break;
		}
	}
	/**
	 * Liefert true wenn $x,$y im Rechteck x1,y1,x2,y2 liegen
	 * @return
	 */
	public boolean in(int x1,int y1,int x2,int y2) {
		// Swaps the corners so argument order does not matter; all bounds are inclusive.
		if(x1>x2) {int h=x2;x2=x1;x1=h;} if(y1>y2) {int h=y2;y2=y1;y1=h;} 
		return x>=x1 && x<=x2 && y>=y1 && y<= y2;
	}
	/**
	 * Liefert true wenn $x,$y im Kreis (Mx,My,r) liegen
	 * @return
	 */
	public boolean inKreis(int Mx,int My,int r) {
		// Compares squared distances, so no square root is needed; the boundary counts as inside.
		return (Mx-x)*(Mx-x)+(My-y)*(My-y)<=r*r;
	}

    public void LEevent(PluginEvent e) {
        // Event coordinates arrive as fractions and are scaled to LE units.
        x=(int)(e.getX()*getLEwidth()); y=(int)(e.getY()*getLEheight());
		switch(messgeraet) {
		case UNIGOR:
			if(e.getType()==PluginEvent.TYP.MOUSELEFT) {
				// Modusumschaltung (Plus,Minus,Wechsel)
				if(in(290,905,310,1000)) mode=MODE.PLUS;
				if(in(322,905,342,1000)) mode=MODE.MINUS;
				if(in(354,905,374,1000)) mode=MODE.WECHSEL;
			}
			// Messbereichsumschaltung:
			if(inKreis(MSx,MSy,MSr/4)) {
				if(e.getType()==PluginEvent.TYP.MOUSELEFT) mbs=(mbs+1)%Manz;
				else if(e.getType()==PluginEvent.TYP.MOUSERIGHT) mbs=(mbs+Manz-1)%Manz;
			} else if(inKreis(MSx,MSy,MSr+50)){
				mbs=(int)((-Math.atan2(y-MSy, x-MSx)+Math.PI*1.5)/(2*Math.PI)*Manz+0.5)%Manz;
			}
			// Zeiger (nur im Input-Modus)
			if(inputmode==INPUTMODE.INPUT || inputmode==INPUTMODE.INPUTAC) {
				// Uses the same angle formula as Zarg0 and interpolates linearly between the
				// scale-end angles. A click straight above the pivot gives phi=0, so Z ≈
				// 0.662/1.295 ≈ 0.51.
				if(in(14,4,660,350)) {
					double phi=-Math.atan((double)(ZMx-x)/(ZMy-y));
					Z=(phi-Zarg0)/(ZargMax-Zarg0);
				}
			}
			// A complex view value switches to VIEWAC, and the next block handles it in the same
			// call. In WECHSEL a real value other than a capacitance reads zero; in VIEWAC, PLUS
			// and MINUS read zero.
			if(inputmode==INPUTMODE.VIEW) {
				skala=true; // Skala weiterhin anzeigen
				if(viewWert instanceof CalcComplexEinheit) inputmode=INPUTMODE.VIEWAC;
				else {
					setAnzeige(viewWert);
					if(mode==MODE.WECHSEL && viewWert!=null && !viewWert.equalsEinheitDimension("F")) Z=0;
				}
			}
			if(inputmode==INPUTMODE.VIEWAC) {
				skala=true;
				setAnzeige(viewWert);
				if(mode==MODE.PLUS || mode==MODE.MINUS) Z=0;
			}
			break;
		default:
		    break;
		}
        // Clicks right of x=700 round-trip Z through getAnzeige and setAnzeige; a null reading or
        // a failed conversion leaves Z at 0.
        if(x>700) setAnzeige(getAnzeige());
    }
    /**
     * Expects "mode;mbs;Z". An unknown mode becomes PLUS, and missing or unparsable numbers become
     * 0; mbs is taken without a range check.
     */
    public void LEsetLoesung(String loesung) {
    	String[] ls=loesung.split(";");
    	if(ls[0].equals(MODE.MINUS.toString())) mode=MODE.MINUS;
    	else if(ls[0].equals(MODE.WECHSEL.toString())) mode=MODE.WECHSEL;
    	else mode=MODE.PLUS;
    	try{mbs=Integer.parseInt(ls[1]);}catch(Exception e) {mbs=0;}
    	try{Z=Double.parseDouble(ls[2]);}catch(Exception e) {Z=0;}
    }
    /**
     * Produces, for example, "PLUS;8;0.5;". The trailing ';' yields no extra element on split.
     */
    public String LEgetLoesung() {
    	return mode+";"+mbs+";"+Z+";";
    }
    /**
     * Saves the answer and input mode, draws in INPUT mode, possibly after autosetting to
     * anzeigeWert, then restores both, so painting leaves the stored answer unchanged.
     */
    public void paint(Graphics2D g) {
    	String s=LEgetLoesung();
    	INPUTMODE ims=inputmode;
    	if(anzeigeWert!=null) setAnzeigeAutoset(anzeigeWert);
    	if(!skala) Z=-1;	// kein Anzeigewert bekannt, nur Messbereich wird angezeigt
    	inputmode=INPUTMODE.INPUT;
        LEpaint(g);
    	inputmode=ims;
        LEsetLoesung(s);
    }

    
    
    /**
     * Parameterzuordnung ohne Loesung!
     */
	public void parseDrawParams(String params,LettoQuestion q) {
		backside=false;
		skala=true;anzeigeWert=null;String var="";ac=false;
		for(String p:params.split("[;,]")) {
			p=p.trim();
			if(p.length()>0) {
				if(p.equalsIgnoreCase("off")) skala=false;
				if(p.matches("[vV][aA][rR]=.*")) {
					String v=p.substring(4);
					if(v.length()>0) var=v;
				}
				if(p.equals("~") || p.equalsIgnoreCase("ac")) ac=true;
				Matcher m;
				// The pattern allows only digits, so the width is never negative and is capped at
				// 100.
				if((m=Pattern.compile("^[wW](\\d+)\\s*$").matcher(p)).find()) {
					ImageWidthProzent=Integer.parseInt(m.group(1));
					if(ImageWidthProzent<0) ImageWidthProzent=1;
					if(ImageWidthProzent>100) ImageWidthProzent=100;
				}
				if(p.equalsIgnoreCase("back")) backside=true;
			}
		}
		if(var.length()>0) anzeigeWert=q.getVarMaxima(var);
		height=1000; width=1000;
		// UNIGOR's back image uses 942×803; all other cases keep 1000×1000.
		if(backside) {
			switch(messgeraet) {
			case UNIGOR:
				if(!debug) width=670;
				width=942; height=803;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * SubQuestion parsen
	 * Das Messgerät entspricht einem Eingabefeld für die SubQuestion mit dem Divisor "@" 
	 * <PigVar @{L1:MGI:U}>		// Multimeter mit U-Eingabe
	 * <PigVar @{L1:MGI:I}>		// Multimeter mit I-Eingabe   
	 * 
	 * @param sq
	 * @param vars
	 */
	public void parseLEParams(SubQuestion sq, VarHash vars) {
		params=sq.getPluginParams();		
		inputmode=INPUTMODE.INPUT;
		for(String p:params.split("[;,]")) {
			p=p.trim();
			if(p.length()>0) {
				if(p.equalsIgnoreCase("in")) {
					switch(inputmode) {
					case INPUT: case VIEW: inputmode=INPUTMODE.INPUT; break;
					case INPUTAC: case VIEWAC: inputmode=INPUTMODE.INPUTAC; break;
					}
				}
				if(p.equalsIgnoreCase("view")) {
					switch(inputmode) {
					case INPUT: case VIEW: inputmode=INPUTMODE.VIEW; break;
					case INPUTAC: case VIEWAC: inputmode=INPUTMODE.VIEWAC; break;
					}
				}
				if(p.equalsIgnoreCase("ac") || p.equalsIgnoreCase("~")) {
					switch(inputmode) {
					case INPUT: case INPUTAC: inputmode=INPUTMODE.INPUTAC; break;
					case VIEW: case VIEWAC: inputmode=INPUTMODE.VIEWAC; break;
					}
				}
			}
		}
		if(inputmode==INPUTMODE.VIEW || inputmode==INPUTMODE.VIEWAC) {
			viewWert=null;
			try{viewWert=sq.getFirstAnswer().getErg();}catch(Exception e) {}
		}
	}
	
	/**
	 * Erzeugt das HTML für eine LE-Inline-Graphik
	 */
	public String getHTML(String params,LettoQuestion q) {
		// No inline HTML is produced for this plugin.
		return "";
	}

	/**
	 * Erzeugt die Antwort für eine Maxima-Frage
	 */
	public String getMaxima(String params,LettoQuestion q) {
		return "";
	}


	public String getAngabe(String params) {return "";}

	/**
	 * Erzeugt ein Dataset für die Messgrößen-Variable abhängig von ihrem Anfangsbuchstaben (U,I,R,C)
	 */
	public void generateDatasets(LettoQuestion q) {
		if(var.startsWith("U")) q.addDataset(var, "0.5m-1000","V");
		if(var.startsWith("I")) q.addDataset(var, "0.5u-3","A");
		if(var.startsWith("R")) q.addDataset(var, "4-4M","Ohm");
		if(var.startsWith("C")) q.addDataset(var, "0.4n-400u","F");
	}

	/**
	 * Das Plugin definiert keine eigenen Variablen
	 */
	public Vector<String> getVars(){
		return new Vector<String>();
	}

	/**
	 * generiert Standardbilder mit allen Eingabemöglichkeiten
	 */
	public Vector<String[]> getImageTemplates(){
		Vector<String[]> ret=new Vector<String[]>();
		ret.add(new String[] {"Messgerät"  ,"[PIG "+getName()+" \"w30\"/]","Graphik"});
		switch(messgeraet) {
		case UNIGOR:
			if(var.length()>0) {
				ret.add(new String[] {"MG mit Anzeige"  ,"[PIG "+getName()+" \"var="+var+",w30\"/]","Messgeräte mit Anzeigewert"});
				ret.add(new String[] {"MG mit WS"  ,"[PIG "+getName()+" \"var="+var+",AC,w30\"/]","Messgerät Wechselspannung"});
			} else {
				ret.add(new String[] {"MG mit Anzeige"  ,"[PIG "+getName()+" \"var=U,w30\"/]","Messgeräte mit Anzeige von U"});
				ret.add(new String[] {"MG mit WS"  ,"[PIG "+getName()+" \"var=U,AC,w30\"/]","Messgerät Wechselspannung"});
			}
			break;
		}
		switch(messgeraet) {
		case GANZUNIV1:
		case NORMAMETER:
		case UNIGOR:
			ret.add(new String[] {"Rückseite"  ,"[PIG "+getName()+" \"back,w30\"/]","Messgeräte Rückseite"});
			break;
		}
		return ret;
	}
	
	
	// besondere Methoden des Multimeters:
	/**
	 * Liefert den aktuellen Anzeigewert des Messgerätes
	 * @return
	 */
	public CalcErgebnis getAnzeige() {
		CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CalcParams.CALCMODE.MAXIMA).setSymbolicMode(false);
		MessBereich mb=getMB();
		switch(mb.mbMode) {
		case INVERS: // Mit Widerstand in Reihe!
			return mb.MB.mul(cp,new CalcDouble(Math.pow((mb.Zmax-Z)/Z,Z<0.2?1.02:0.78)*(Z<0.2?0.7:1.0)));
		case LINEAR:
			return mb.MB.mul(cp,new CalcDouble(Z/mb.Zmax));
		case OHMSCH:
			return mb.MB.mul(cp,new CalcDouble(Z/(mb.Zmax-Z)));
		}
		return null;
	}
	/**
	 * Setzt den Wert wert auf dem Messgerät
	 * @param wert
	 * @return >0 bei Fehler
	 */
	public int setAnzeige(CalcErgebnis wert) {
		Z=0;
		if(wert==null) return 3;
		try{
			MessBereich mb=getMB();
			if(!wert.getRechenEinheit().getDimension().equals(mb.MB.getRechenEinheit().getDimension())) return 1; // Dimension nicht OK
			double MB=mb.MB.toDouble();
			double w=wert.toDouble();
			// AC readings use the magnitude of the complex value.
			if(mode==MODE.WECHSEL) w=wert.toComplex().getAbs();
			switch(mb.mbMode) {
			case INVERS: 	// Mit Widerstand in Reihe:
				// Pointer moves left as the value grows. Example: 1uF on the 1uF range gives w=1,
				// w1=1 and Z=0.495, which getAnzeige maps back to 1uF. w1 ≤ 4 corresponds to Z ≥
				// Zmax/5, matching getAnzeige's switch at 0.2.
				w=w/MB; double w1=Math.pow(w, 1/0.78);
				if(w1<=4) w=w1; else w=Math.pow(w/0.7,1/1.02);
				Z=1/(1+w)*mb.Zmax; 
				break;
			case LINEAR:	Z=w/MB*mb.Zmax; break;
			case OHMSCH:	Z=w/(MB+w)*mb.Zmax; break;
			case OFF: 		Z=0; break;
			}
			return 0;
		}catch(Exception e) {return 3;}
	}
	/**
	 * Automatisches Einstellen des richtigen Messbereiches und der Zeigerstellung für einen vorgegebenen Wert
	 * @param wert
	 * @return >0 bei Fehler
	 */
	public int setAnzeigeAutoset(CalcErgebnis wert) {
		int ret=0;
		ret=autoset(wert);if(ret!=0) return ret;
		ret=setAnzeige(wert);
		return ret;
	}
	/**
	 * Liefert den aktuellen Messbereich
	 * @return
	 */
	public MessBereich getMB() {
		CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CalcParams.CALCMODE.MAXIMA).setSymbolicMode(false);
		switch(messgeraet) {
		case UNIGOR:
			switch(mode) {
			case PLUS:		return new MessBereich(UPmbmx[mbs],CalcErgebnis.parse(UPmbx[mbs], cp),UPZmaxx[mbs]);
			case MINUS:		return new MessBereich(UMmbmx[mbs],CalcErgebnis.parse(UMmbx[mbs], cp),UMZmaxx[mbs]);
			case WECHSEL:	return new MessBereich(UWmbmx[mbs],CalcErgebnis.parse(UWmbx[mbs], cp),UWZmaxx[mbs]);
			}
			break;
		}
		return null;
	}
	/**
	 * Setzt Modus und MB optimal für einen gegebenen Wert m
	 */
	public int autoset(CalcErgebnis wert) {
		mbs=0;
		try {
			double w=wert.toDouble();
			switch(messgeraet) {
			case UNIGOR:
				// Thresholds at four times each decade step; position 18 has no range and is
				// skipped. Example: 250 Ohm picks mbs 20 (100Ohm), and setAnzeige then gives Z =
				// 250/350·0.99 ≈ 0.71.
				if(wert.equalsEinheitDimension("Ohm")) {
					mode=MODE.MINUS;
					if(w<40) {
						mbs=21; return 0;
					} else if( w<400) {
						mbs=20; return 0;
					} else if( w<4e3) {
						mbs=19; return 0;
					} else if( w<40e3) {
						mbs=17; return 0;
					} else if( w<400e3) {
						mbs=16; return 0;
					} else {
						mbs=15; return 0;
					}
				} else if(wert.equalsEinheitDimension("F")) {
					mode=MODE.WECHSEL; 
					if(w<4e-9) {
						mbs=15; return 0;
					} else if( w<40e-9) {
						mbs=16; return 0;
					} else if( w<400e-9) {
						mbs=17; return 0;
					} else if( w<4e-6) {
						mbs=19; return 0;
					} else if( w<40e-6) {
						mbs=20; return 0;
					} else {
						mbs=21; return 0;
					}
				} else if(wert.equalsEinheitDimension("V")) {
					// The ac flag or a complex value forces WECHSEL with the magnitude; a negative
					// real value selects MINUS with its absolute value. Example: 5V picks mbs 6
					// (10V), giving Z=0.5.
					if(ac || wert instanceof CalcComplexEinheit) {mode=MODE.WECHSEL; w=wert.toComplex().getAbs();}
					else if(w<0) {mode=MODE.MINUS; w=-w;} else mode=MODE.PLUS;
					if(w<1.0e-3) {
						mbs=14; return 0;
					} else if( w<3.17e-3) {
						mbs=13; return 0;
					} else if( w<1e-2) {
						mbs=12; return 0;
					} else if( w<3.17e-2) {
						mbs=11; return 0;
					} else if( w<0.1) {
						mbs=10; return 0;
					} else if( w<0.317) {
						mbs=9; return 0;
					} else if( w<1.0) {
						mbs=8; return 0;
					} else if( w<3.17) {
						mbs=7; return 0;
					} else if( w<10) {
						mbs=6; return 0;
					} else if( w<31.7) {
						mbs=5; return 0;
					} else if( w<100) {
						mbs=4; return 0;
					} else if( w<317) {
						mbs=3; return 0;
					} else {
						mbs=2; return 0;
					}
					
				} else if(wert.equalsEinheitDimension("A")) {
					if(ac || wert instanceof CalcComplexEinheit) {mode=MODE.WECHSEL; w=wert.toComplex().getAbs();}
					else if(w<0) {mode=MODE.MINUS; w=-w;} else mode=MODE.PLUS;
					if(w<1.0e-6) {
						mbs=22; return 0;
					} else if( w<3.17e-6) {
						mbs=23; return 0;
					} else if( w<1.0e-5) {
						mbs=24; return 0;
					} else if( w<3.17e-5) {
						mbs=25; return 0;
					} else if( w<1.0e-4) {
						mbs=26; return 0;
					} else if( w<3.17e-4) {
						mbs=27; return 0;
					} else if( w<1.0e-3) {
						mbs=28; return 0;
					} else if( w<3.17e-3) {
						mbs=29; return 0;
					} else if( w<1e-2) {
						mbs=30; return 0;
					} else if( w<3.17e-2) {
						mbs=31; return 0;
					} else if( w<0.1) {
						mbs=32; return 0;
					} else if( w<0.317) {
						mbs=33; return 0;
					} else if( w<1.0) {
						mbs=34; return 0;
					} else {
						mbs=35; return 0;
					}
					
				}
				break;
			}
		}catch(Exception e) {return 1;}
		
		return 1;
	}
	
	/**
	 * Restores state from the answer string and reads the meter. In view modes only the pointer
	 * band counts: 0.2..1.05 for V and A, 0.1..0.9 for Ohm and F. In input modes the reading must
	 * equal the expected answer within tolerance. A missing expected answer gives ANGABEFEHLER_EH;
	 * any other miss or exception gives FALSCH with the raw answer.
	 */
	public ScoreInfo score(String antwort, CalcToleranz toleranz, Answer answer,double grade) {
		LEsetLoesung(antwort);
		try{
		CalcErgebnis e=getAnzeige();
		CalcErgebnis ans=null; try{ans=answer.getErg();}catch(Exception ex) {ans=null;}
		
		if(ans==null) return new ScoreInfo(e,new ZielEinheit(),0.0,grade,Score.ANGABEFEHLER_EH);
		
		if(inputmode==INPUTMODE.VIEW || inputmode==INPUTMODE.VIEWAC) {
			if(ans.equalsEinheitDimension("V") || ans.equalsEinheitDimension("A")) {
				if(Z>0.2 && Z<1.05) return new ScoreInfo(e,new ZielEinheit(),grade,grade,Score.OK);
			} else if(ans.equalsEinheitDimension("Ohm") || ans.equalsEinheitDimension("F")) {
				if(Z>0.1 && Z<0.9) return new ScoreInfo(e,new ZielEinheit(),grade,grade,Score.OK);
			}
		} else {
	        if(e.equals(ans, toleranz)==CalcBewertung.EQUAL_WITH_EH.Equal) return new ScoreInfo(e,new ZielEinheit(),grade,grade,Score.OK);
		}
		}catch(Exception e) {}
		return new ScoreInfo(new CalcString(antwort),new ZielEinheit(),0.0,grade,Score.FALSCH);
	}
	
	/**
	 * Parser-Rechenplugin: 	Liefert den Innenwiderstand des Messgerätes im für den Wert
	 * 						automatisch gewählten Messbereich
	 */
	public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis ...p) {
		if(p.length>0) {
			CalcErgebnis erg=p[0]; // U
			setAnzeigeAutoset(erg);
			MessBereich mb=getMB();
			
			switch(messgeraet) {
			case UNIGOR:
				if(erg.equalsEinheitDimension("V")) {
					// Innenwiderstand bei Spannungsmessung
					double m=Math.abs(mb.MB.toDouble());
					if(m<4) return new CalcDoubleEinheit(m*1.0e6,Einheit.parseEinheit("Ohm")); else return new CalcDoubleEinheit(10.0e6,Einheit.parseEinheit("Ohm")); 
				} else if(mb.MB.equalsEinheitDimension("A")) {
					switch(mbs) {
					case 22: case 23: return new CalcDoubleEinheit(1.0,Einheit.parseEinheit("kOhm"));
					case 24: return new CalcDoubleEinheit(300,Einheit.parseEinheit("Ohm"));
					case 25: return new CalcDoubleEinheit(100,Einheit.parseEinheit("Ohm"));
					case 26: return new CalcDoubleEinheit(30,Einheit.parseEinheit("Ohm"));
					case 27: return new CalcDoubleEinheit(10,Einheit.parseEinheit("Ohm"));
					case 28: return new CalcDoubleEinheit(3,Einheit.parseEinheit("Ohm"));
					case 29: return new CalcDoubleEinheit(4.0/3.0,Einheit.parseEinheit("Ohm"));
					case 30: return new CalcDoubleEinheit(0.7,Einheit.parseEinheit("Ohm"));
					case 31: return new CalcDoubleEinheit(0.4,Einheit.parseEinheit("Ohm"));
					case 32: return new CalcDoubleEinheit(0.2,Einheit.parseEinheit("Ohm"));
					case 33: return new CalcDoubleEinheit(1.0/6.0,Einheit.parseEinheit("Ohm"));
					case 34: return new CalcDoubleEinheit(0.15,Einheit.parseEinheit("Ohm"));
					case 35: return new CalcDoubleEinheit(1.0/6.0,Einheit.parseEinheit("Ohm"));
					}
				}
				break;
			}
		}
		return new CalcDoubleEinheit(0,Einheit.parseEinheit("Ohm"));
	}

	/**
	 * Always reports Ohm, whatever the arguments.
	 */
	public RechenEinheit parserPluginEinheit(RechenEinheit ...p) {
		return new RechenEinheitNumeric(Einheit.parseEinheit("Ohm"));
	}
}
