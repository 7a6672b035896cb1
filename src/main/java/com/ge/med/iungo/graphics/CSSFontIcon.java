package com.ge.med.iungo.graphics;

import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.util.Fonts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class CSSFontIcon extends PaddedIcon
{
	private static final Logger logger_ = Logger.getLogger(CSSFontIcon.class.getName());

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Component component = c;
		if(color_!=null)
		{
			component = getDummyComponent();
			component.setForeground(color_);
		}
		super.paintIcon(component, g, x, y);
	}
	
	public Color color_ = null;

	public CSSFontIcon(char codePoint, Dimension size)
	{
		super
		(
			new FontIcon
			(
				getDefaultFont(),
				codePoint,
				size
			)
		);
	}
	
	public CSSFontIcon(char codePoint, float fontSize, Dimension size)
	{
		super
		(
			new FontIcon
			(
				getDefaultFont().deriveFont(fontSize),
				codePoint
			),
			size
		);
	}
	
	public CSSFontIcon(Font font, char codePoint, Insets insets)
	{
		super
		(
			new FontIcon
			(
				font,
				codePoint
			),
			insets
		);
	}

	public CSSFontIcon(String cssClass)
	{
		this(getCodePoint(cssClass), getSize(cssClass));
	}

	private static Font defaultFont_ = null;
	private static Font getDefaultFont()
	{
		if(defaultFont_==null)
			synchronized(CSSFontIcon.class)
			{
				if(defaultFont_==null)
					defaultFont_ = Fonts.getFont(Arrays.asList("ge-iconography-webfont"), Font.PLAIN);
			}
		return defaultFont_;
	}

	private static Component dummyComponent_ = null;
	private static Component getDummyComponent()
	{
		if(dummyComponent_==null)
			synchronized(CSSFontIcon.class)
			{
				if(dummyComponent_==null)
					dummyComponent_ = new Component()
					{};
			}
		return dummyComponent_;
	}
	
	private static Map<String, Icon> cache_ = new LinkedHashMap<String, Icon>()
	{
	    @Override
	    protected boolean removeEldestEntry(Map.Entry<String, Icon> e)
	    {
	        return size()>1000;
	    }			
	};
	public static Icon getIcon(JComponent component, String cacheKey)
	{
		Icon icon = cache_.get(cacheKey);
		if(icon==null)
		{
			component.putClientProperty("css_cacheKey", cacheKey);
			BackgroundInfo info = CSS.getInfo(component);
			if(info.content!=null && info.content.length()>0 && info.font!=null)
			{
				Font font = info.font;
				char codePoint = (char)info.content.codePointAt(0);
				Insets insets = Background.getInsets(info);
				cache_.put(cacheKey, icon = new CSSFontIcon(font, codePoint, insets));
			}
		}
		return icon;
	}
	
	public static Icon getIcon(char codePoint, float fontSize, Dimension size)
	{
		String cacheKey = "" + codePoint + "}" + fontSize + "|" + size;
		Icon icon = cache_.get(cacheKey);
		if(icon==null)
		{
			cache_.put(cacheKey, icon=new CSSFontIcon(codePoint, fontSize, size));
		}
		return icon;
	}
	
	private static char getCodePoint(String cssClass)
	{
		for(String cssc : cssClass.split(" "))
		{
			Character c = codePointMap_.get(cssc);
			if(c!=null)
				return c;
		}
		return codePointMap_.get("icon-missing-glyph");
	}

	private static Dimension getSize(String cssClass)
	{
		Dimension d = null;
		for(String cssc : cssClass.split(" "))
			if((d = sizeMap_.get(cssc))!=null)
				break;
		if(d==null)
		{
			d = sizeMap_.get("icon-default");
			logger_.log(Level.FINE, "size set to icon-default");
		}
		return d;
	}
	
	public static Set<String> getIconNames() {return codePointMap_.keySet();}

	private static Map<String, Character> codePointMap_ = new TreeMap<String, Character>();
	static
	{
		codePointMap_.put("icon-ico_3d_sq_lg", '\uf100');
		codePointMap_.put("icon-ico_3d_sq_sm", '\uf101');
		codePointMap_.put("icon-ico_add_rnd_lg", '\uf102');
		codePointMap_.put("icon-plus-sign", '\uf103');
		codePointMap_.put("icon-ico_advancedstatistics_sq_lg", '\uf104');
		codePointMap_.put("icon-ico_advancedstatistics_sq_sm", '\uf105');
		codePointMap_.put("icon-ico_alcohol_lg", '\uf106');
		codePointMap_.put("icon-ico_alcohol_sm", '\uf107');
		codePointMap_.put("icon-ico_alert_lg", '\uf108');
		codePointMap_.put("icon-warning-sign", '\uf109');
		codePointMap_.put("icon-ico_aligncenter_lg", '\uf10a');
		codePointMap_.put("icon-align-center", '\uf10b');
		codePointMap_.put("icon-ico_alignjustify_lg", '\uf10c');
		codePointMap_.put("icon-align-justify", '\uf10d');
		codePointMap_.put("icon-ico_alignleft_lg", '\uf10e');
		codePointMap_.put("icon-align-left", '\uf10f');
		codePointMap_.put("icon-ico_alignright_lg", '\uf110');
		codePointMap_.put("icon-align-right", '\uf111');
		codePointMap_.put("icon-ico_allergy_sq_lg", '\uf112');
		codePointMap_.put("icon-ico_allergy_sq_sm", '\uf113');
		codePointMap_.put("icon-ico_ambulance_lg", '\uf114');
		codePointMap_.put("icon-ambulance", '\uf115');
		codePointMap_.put("icon-ico_annotate_sq_lg", '\uf116');
		codePointMap_.put("icon-ico_annotate_sq_sm", '\uf117');
		codePointMap_.put("icon-ico_areazoom_lg", '\uf118');
		codePointMap_.put("icon-ico_areazoom_sm", '\uf119');
		codePointMap_.put("icon-ico_aro_navdown_lg", '\uf11a');
		codePointMap_.put("icon-caret-down", '\uf11b');
		codePointMap_.put("icon-ico_aro_rewind_rnd_lg", '\uf11c');
		codePointMap_.put("icon-backward", '\uf11d');
		codePointMap_.put("icon-ico_attachment_lg", '\uf11e');
		codePointMap_.put("icon-paper-clip", '\uf11f');
		codePointMap_.put("icon-ico_audioclip_lg", '\uf120');
		codePointMap_.put("icon-ico_audioclip_sm", '\uf121');
		codePointMap_.put("icon-ico_backtobeginning_rnd_lg", '\uf122');
		codePointMap_.put("icon-step-backward", '\uf123');
		codePointMap_.put("icon-ico_ban1_lg", '\uf124');
		codePointMap_.put("icon-ban-circle", '\uf125');
		codePointMap_.put("icon-ico_ban2_rnd_lg", '\uf126');
		codePointMap_.put("icon-ico_ban2_rnd_sm", '\uf127');
		codePointMap_.put("icon-ico_bandage_lg", '\uf128');
		codePointMap_.put("icon-ico_battery100_lg", '\uf129');
		codePointMap_.put("icon-ico_battery100_sm", '\uf12a');
		codePointMap_.put("icon-ico_battery25_lg", '\uf12b');
		codePointMap_.put("icon-ico_battery25_sm", '\uf12c');
		codePointMap_.put("icon-ico_battery50_lg", '\uf12d');
		codePointMap_.put("icon-ico_battery50_sm", '\uf12e');
		codePointMap_.put("icon-ico_battery5less_lg", '\uf12f');
		codePointMap_.put("icon-ico_battery5less_sm", '\uf130');
		codePointMap_.put("icon-ico_battery75_lg", '\uf131');
		codePointMap_.put("icon-ico_battery75_sm", '\uf132');
		codePointMap_.put("icon-ico_batterycharging_lg", '\uf133');
		codePointMap_.put("icon-ico_batterycharging_sm", '\uf134');
		codePointMap_.put("icon-ico_bell_lg", '\uf135');
		codePointMap_.put("icon-bell-alt", '\uf136');
		codePointMap_.put("icon-ico_beverage_lg", '\uf137');
		codePointMap_.put("icon-ico_beverage_sm", '\uf138');
		codePointMap_.put("icon-ico_blackwhite_lg", '\uf139');
		codePointMap_.put("icon-ico_blackwhite_sm", '\uf13a');
		codePointMap_.put("icon-ico_bold_sq_lg", '\uf13b');
		codePointMap_.put("icon-bold", '\uf13c');
		codePointMap_.put("icon-ico_bolt_lg", '\uf13d');
		codePointMap_.put("icon-bolt", '\uf13e');
		codePointMap_.put("icon-ico_book_lg", '\uf13f');
		codePointMap_.put("icon-book", '\uf140');
		codePointMap_.put("icon-ico_bookmark_lg", '\uf141');
		codePointMap_.put("icon-bookmark", '\uf142');
		codePointMap_.put("icon-ico_bookmarklist_lg", '\uf143');
		codePointMap_.put("icon-ico_bookmarklist_sm", '\uf144');
		codePointMap_.put("icon-ico_brightness_lg", '\uf145');
		codePointMap_.put("icon-ico_brightness_sm", '\uf146');
		codePointMap_.put("icon-ico_brush_lg", '\uf147');
		codePointMap_.put("icon-ico_brush_sm", '\uf148');
		codePointMap_.put("icon-ico_bug_lg", '\uf149');
		codePointMap_.put("icon-ico_bug_sm", '\uf14a');
		codePointMap_.put("icon-ico_bullhorn_lg", '\uf14b');
		codePointMap_.put("icon-bullhorn", '\uf14c');
		codePointMap_.put("icon-ico_calculator1_lg", '\uf14d');
		codePointMap_.put("icon-ico_calculator1_sm", '\uf14e');
		codePointMap_.put("icon-ico_calculator2_lg", '\uf14f');
		codePointMap_.put("icon-ico_calculator2_sm", '\uf150');
		codePointMap_.put("icon-ico_calendar_lg", '\uf151');
		codePointMap_.put("icon-calendar", '\uf152');
		codePointMap_.put("icon-ico_camera_lg", '\uf153');
		codePointMap_.put("icon-camera", '\uf154');
		codePointMap_.put("icon-ico_cardioeditor_lg", '\uf155');
		codePointMap_.put("icon-ico_cardioeditor_sm", '\uf156');
		codePointMap_.put("icon-ico_cardiorealmode_lg", '\uf157');
		codePointMap_.put("icon-ico_cardioschematicmode_lg", '\uf158');
		codePointMap_.put("icon-ico_cardioschematicmode_sm", '\uf159');
		codePointMap_.put("icon-ico_cardiovascular_sq_lg", '\uf15a');
		codePointMap_.put("icon-ico_cardiovascular_sq_sm", '\uf15b');
		codePointMap_.put("icon-ico_cart_lg", '\uf15c');
		codePointMap_.put("icon-shopping-cart", '\uf15d');
		codePointMap_.put("icon-ico_certificate_lg", '\uf15e');
		codePointMap_.put("icon-certificate", '\uf15f');
		codePointMap_.put("icon-ico_checkmark_rnd_lg", '\uf160');
		codePointMap_.put("icon-ok-sign", '\uf161');
		codePointMap_.put("icon-ico_cloud_lg", '\uf162');
		codePointMap_.put("icon-cloud", '\uf163');
		codePointMap_.put("icon-ico_clouddownload_lg", '\uf164');
		codePointMap_.put("icon-cloud-download", '\uf165');
		codePointMap_.put("icon-ico_cloudupload_lg", '\uf166');
		codePointMap_.put("icon-cloud-upload", '\uf167');
		codePointMap_.put("icon-ico_color_lg", '\uf168');
		codePointMap_.put("icon-ico_color_sm", '\uf169');
		codePointMap_.put("icon-ico_colorbground_lg", '\uf16a');
		codePointMap_.put("icon-ico_colorbground_sm", '\uf16b');
		codePointMap_.put("icon-ico_colorfont_lg", '\uf16c');
		codePointMap_.put("icon-ico_colorfont_sm", '\uf16d');
		codePointMap_.put("icon-ico_column_lg", '\uf16e');
		codePointMap_.put("icon-columns", '\uf16f');
		codePointMap_.put("icon-ico_command_sq_lg", '\uf170');
		codePointMap_.put("icon-ico_command_sq_sm", '\uf171');
		codePointMap_.put("icon-ico_comment_lg", '\uf172');
		codePointMap_.put("icon-comment", '\uf173');
		codePointMap_.put("icon-ico_comments_lg", '\uf174');
		codePointMap_.put("icon-comments", '\uf175');
		codePointMap_.put("icon-ico_connect_lg", '\uf176');
		codePointMap_.put("icon-ico_connect_sm", '\uf177');
		codePointMap_.put("icon-ico_connect_sq_lg", '\uf178');
		codePointMap_.put("icon-ico_connect_sq_sm", '\uf179');
		codePointMap_.put("icon-ico_contacts_lg", '\uf17a');
		codePointMap_.put("icon-ico_contacts_sm", '\uf17b');
		codePointMap_.put("icon-ico_contract_lg", '\uf17c');
		codePointMap_.put("icon-ico_contract_sm", '\uf17d');
		codePointMap_.put("icon-ico_contrast_lg", '\uf17e');
		codePointMap_.put("icon-adjust", '\uf17f');
		codePointMap_.put("icon-ico_controlcharacters_sq_lg", '\uf180');
		codePointMap_.put("icon-ico_controlcharacters_sq_sm", '\uf181');
		codePointMap_.put("icon-ico_copy_lg", '\uf182');
		codePointMap_.put("icon-copy", '\uf183');
		codePointMap_.put("icon-ico_cross_rnd_lg", '\uf184');
		codePointMap_.put("icon-remove-sign", '\uf185');
		codePointMap_.put("icon-ico_crossreference_lg", '\uf186');
		codePointMap_.put("icon-ico_crossreference_sm", '\uf187');
		codePointMap_.put("icon-ico_cut_lg", '\uf188');
		codePointMap_.put("icon-cut", '\uf189');
		codePointMap_.put("icon-ico_dashboard_lg", '\uf18a');
		codePointMap_.put("icon-dashboard", '\uf18b');
		codePointMap_.put("icon-ico_data_lg", '\uf18c');
		codePointMap_.put("icon-ico_data_sm", '\uf18d');
		codePointMap_.put("icon-ico_delete_lg", '\uf18e');
		codePointMap_.put("icon-trash", '\uf18f');
		codePointMap_.put("icon-ico_delivery_lg", '\uf190');
		codePointMap_.put("icon-truck", '\uf191');
		codePointMap_.put("icon-ico_desktop_lg", '\uf192');
		codePointMap_.put("icon-desktop", '\uf193');
		codePointMap_.put("icon-ico_diagnosis_lg", '\uf194');
		codePointMap_.put("icon-ico_diagnosis_sm", '\uf195');
		codePointMap_.put("icon-ico_digestive_sq_lg", '\uf196');
		codePointMap_.put("icon-ico_digestive_sq_sm", '\uf197');
		codePointMap_.put("icon-ico_disability_lg", '\uf198');
		codePointMap_.put("icon-ico_disability_sm", '\uf199');
		codePointMap_.put("icon-ico_diskspace_lg", '\uf19a');
		codePointMap_.put("icon-hdd", '\uf19b');
		codePointMap_.put("icon-ico_displayreset_sq_lg", '\uf19c');
		codePointMap_.put("icon-ico_displayreset_sq_sm", '\uf19d');
		codePointMap_.put("icon-ico_displaysettings_lg", '\uf19e');
		codePointMap_.put("icon-ico_displaysettings_sm", '\uf19f');
		codePointMap_.put("icon-ico_doctor_lg", '\uf1a0');
		codePointMap_.put("icon-user-md", '\uf1a1');
		codePointMap_.put("icon-ico_documents_lg", '\uf1a2');
		codePointMap_.put("icon-ico_documents_sm", '\uf1a3');
		codePointMap_.put("icon-ico_download_lg", '\uf1a4');
		codePointMap_.put("icon-download-alt", '\uf1a5');
		codePointMap_.put("icon-ico_drawarc_lg", '\uf1a6');
		codePointMap_.put("icon-ico_drawarc_sm", '\uf1a7');
		codePointMap_.put("icon-ico_drawingtools_lg", '\uf1a8');
		codePointMap_.put("icon-ico_drawingtools_sm", '\uf1a9');
		codePointMap_.put("icon-ico_drawline_lg", '\uf1aa');
		codePointMap_.put("icon-ico_drawline_sm", '\uf1ab');
		codePointMap_.put("icon-ico_drawshape_lg", '\uf1ac');
		codePointMap_.put("icon-ico_drawshape_sm", '\uf1ad');
		codePointMap_.put("icon-ico_edit_lg", '\uf1ae');
		codePointMap_.put("icon-edit", '\uf1af');
		codePointMap_.put("icon-ico_endocrinological_sq_lg", '\uf1b0');
		codePointMap_.put("icon-ico_endocrinological_sq_sm", '\uf1b1');
		codePointMap_.put("icon-ico_error_lg", '\uf1b2');
		codePointMap_.put("icon-remove-circle", '\uf1b3');
		codePointMap_.put("icon-ico_ethnicity_lg", '\uf1b4');
		codePointMap_.put("icon-ico_ethnicity_sm", '\uf1b5');
		codePointMap_.put("icon-ico_exam_lg", '\uf1b6');
		codePointMap_.put("icon-stethoscope", '\uf1b7');
		codePointMap_.put("icon-ico_exercise1_lg", '\uf1b8');
		codePointMap_.put("icon-ico_exercise1_sm", '\uf1b9');
		codePointMap_.put("icon-ico_exercise2_lg", '\uf1ba');
		codePointMap_.put("icon-ico_exercise2_sm", '\uf1bb');
		codePointMap_.put("icon-external-link", '\uf1bc');
		codePointMap_.put("icon-ico_facebook_sq_lg", '\uf1bd');
		codePointMap_.put("icon-facebook-sign", '\uf1be');
		codePointMap_.put("icon-ico_factory_lg", '\uf1bf');
		codePointMap_.put("icon-ico_factory_sm", '\uf1c0');
		codePointMap_.put("icon-ico_fastforward_rnd_lg", '\uf1c1');
		codePointMap_.put("icon-fast-forward", '\uf1c2');
		codePointMap_.put("icon-ico_fax_lg", '\uf1c3');
		codePointMap_.put("icon-ico_fax_sm", '\uf1c4');
		codePointMap_.put("icon-ico_feed_lg", '\uf1c5');
		codePointMap_.put("icon-rss", '\uf1c6');
		codePointMap_.put("icon-ico_feed_sq_lg", '\uf1c7');
		codePointMap_.put("icon-ico_feed_sq_sm", '\uf1c8');
		codePointMap_.put("icon-ico_female_lg", '\uf1c9');
		codePointMap_.put("icon-ico_female_sm", '\uf1ca');
		codePointMap_.put("icon-ico_filter_lg", '\uf1cb');
		codePointMap_.put("icon-filter", '\uf1cc');
		codePointMap_.put("icon-ico_fittodisplay_lg", '\uf1cd');
		codePointMap_.put("icon-ico_fittodisplay_sm", '\uf1ce');
		codePointMap_.put("icon-ico_flag_lg", '\uf1cf');
		codePointMap_.put("icon-flag", '\uf1d0');
		codePointMap_.put("icon-ico_fliphorizontal_lg", '\uf1d1');
		codePointMap_.put("icon-ico_fliphorizontal_sm", '\uf1d2');
		codePointMap_.put("icon-ico_folder_lg", '\uf1d3');
		codePointMap_.put("icon-folder-close", '\uf1d4');
		codePointMap_.put("icon-ico_folderopen_lg", '\uf1d5');
		codePointMap_.put("icon-folder-open-alt", '\uf1d6');
		codePointMap_.put("icon-ico_font_sq_lg", '\uf1d7');
		codePointMap_.put("icon-font", '\uf1d8');
		codePointMap_.put("icon-ico_fooddiet_sq_lg", '\uf1d9');
		codePointMap_.put("icon-food", '\uf1da');
		codePointMap_.put("icon-ico_footer_lg", '\uf1db');
		codePointMap_.put("icon-ico_footer_sm", '\uf1dc');
		codePointMap_.put("icon-ico_form1_lg", '\uf1dd');
		codePointMap_.put("icon-file", '\uf1de');
		codePointMap_.put("icon-ico_form2_lg", '\uf1df');
		codePointMap_.put("icon-file-alt", '\uf1e0');
		codePointMap_.put("icon-ico_frame_lg", '\uf1e1');
		codePointMap_.put("icon-ico_frame_sm", '\uf1e2');
		codePointMap_.put("icon-ico_freeroi_lg", '\uf1e3');
		codePointMap_.put("icon-ico_freeroi_sm", '\uf1e4');
		codePointMap_.put("icon-ico_fuel_lg", '\uf1e5');
		codePointMap_.put("icon-ico_fuel_sm", '\uf1e6');
		codePointMap_.put("icon-ico_fullscreen_lg", '\uf1e7');
		codePointMap_.put("icon-fullscreen", '\uf1e8');
		codePointMap_.put("icon-ico_function_sq_lg", '\uf1e9');
		codePointMap_.put("icon-ico_function_sq_sm", '\uf1ea');
		codePointMap_.put("icon-ico_game_lg", '\uf1eb');
		codePointMap_.put("icon-ico_game_sm", '\uf1ec');
		codePointMap_.put("icon-ico_genetics_lg", '\uf1ed');
		codePointMap_.put("icon-ico_genetics_sm", '\uf1ee');
		codePointMap_.put("icon-ico_genetics_sq_lg", '\uf1ef');
		codePointMap_.put("icon-ico_genetics_sq_sm", '\uf1f0');
		codePointMap_.put("icon-ico_googleplus_sq_lg", '\uf1f1');
		codePointMap_.put("icon-google-plus-sign", '\uf1f2');
		codePointMap_.put("icon-ico_gps_lg", '\uf1f3');
		codePointMap_.put("icon-ico_gps_sm", '\uf1f4');
		codePointMap_.put("icon-ico_hazard_lg", '\uf1f5');
		codePointMap_.put("icon-ico_hazard_sm", '\uf1f6');
		codePointMap_.put("icon-ico_header_lg", '\uf1f7');
		codePointMap_.put("icon-ico_header_sm", '\uf1f8');
		codePointMap_.put("icon-ico_heart_lg", '\uf1f9');
		codePointMap_.put("icon-heart", '\uf1fa');
		codePointMap_.put("icon-ico_height_lg", '\uf1fb');
		codePointMap_.put("icon-ico_height_sm", '\uf1fc');
		codePointMap_.put("icon-ico_help_rnd_lg", '\uf1fd');
		codePointMap_.put("icon-question-sign", '\uf1fe');
		codePointMap_.put("icon-ico_history_lg", '\uf1ff');
		codePointMap_.put("icon-ico_history_sm", '\uf200');
		codePointMap_.put("icon-ico_home_lg", '\uf201');
		codePointMap_.put("icon-home", '\uf202');
		codePointMap_.put("icon-ico_hospital_lg", '\uf203');
		codePointMap_.put("icon-hospital", '\uf204');
		codePointMap_.put("icon-ico_hospitalsign_lg", '\uf205');
		codePointMap_.put("icon-h-sign", '\uf206');
		codePointMap_.put("icon-ico_IDcredentials_lg", '\uf207');
		codePointMap_.put("icon-ico_IDcredentials_sm", '\uf208');
		codePointMap_.put("icon-ico_image_generic_lg", '\uf209');
		codePointMap_.put("icon-ico_image_generic_sm", '\uf20a');
		codePointMap_.put("icon-ico_image_man_lg", '\uf20b');
		codePointMap_.put("icon-picture", '\uf20c');
		codePointMap_.put("icon-ico_image_woman_lg", '\uf20d');
		codePointMap_.put("icon-ico_image_woman_sm", '\uf20e');
		codePointMap_.put("icon-ico_inbox_lg", '\uf20f');
		codePointMap_.put("icon-inbox", '\uf210');
		codePointMap_.put("icon-ico_indentleft_lg", '\uf211');
		codePointMap_.put("icon-indent-left", '\uf212');
		codePointMap_.put("icon-ico_indentright_lg", '\uf213');
		codePointMap_.put("icon-indent-right", '\uf214');
		codePointMap_.put("icon-ico_index_lg", '\uf215');
		codePointMap_.put("icon-ico_index_sm", '\uf216');
		codePointMap_.put("icon-ico_info_rnd_lg", '\uf217');
		codePointMap_.put("icon-info-sign", '\uf218');
		codePointMap_.put("icon-ico_inhalant_lg", '\uf219');
		codePointMap_.put("icon-ico_inhalant_sm", '\uf21a');
		codePointMap_.put("icon-ico_intravenous_lg", '\uf21b');
		codePointMap_.put("icon-ico_intravenous_sm", '\uf21c');
		codePointMap_.put("icon-ico_inventory_lg", '\uf21d');
		codePointMap_.put("icon-ico_inventory_sm", '\uf21e');
		codePointMap_.put("icon-ico_invertgreyscale_lg", '\uf21f');
		codePointMap_.put("icon-ico_invertgreyscale_sm", '\uf220');
		codePointMap_.put("icon-ico_invoice_lg", '\uf221');
		codePointMap_.put("icon-ico_invoice_sm", '\uf222');
		codePointMap_.put("icon-ico_italic_sq_lg", '\uf223');
		codePointMap_.put("icon-italic", '\uf224');
		codePointMap_.put("icon-ico_key1_lg", '\uf225');
		codePointMap_.put("icon-key", '\uf226');
		codePointMap_.put("icon-ico_key2_lg", '\uf227');
		codePointMap_.put("icon-ico_key2_sm", '\uf228');
		codePointMap_.put("icon-ico_keyframe_lg", '\uf229');
		codePointMap_.put("icon-ico_keyframe_sm", '\uf22a');
		codePointMap_.put("icon-ico_lab1_lg", '\uf22b');
		codePointMap_.put("icon-ico_lab1_sm", '\uf22c');
		codePointMap_.put("icon-ico_lab2_lg", '\uf22d');
		codePointMap_.put("icon-beaker", '\uf22e');
		codePointMap_.put("icon-ico_language_lg", '\uf22f');
		codePointMap_.put("icon-ico_language_sm", '\uf230');
		codePointMap_.put("icon-ico_layoutmultipleview1_lg", '\uf231');
		codePointMap_.put("icon-ico_layoutmultipleview1_sm", '\uf232');
		codePointMap_.put("icon-ico_layoutmultipleview2_lg", '\uf233');
		codePointMap_.put("icon-ico_layoutmultipleview2_sm", '\uf234');
		codePointMap_.put("icon-ico_layoutnoview_lg", '\uf235');
		codePointMap_.put("icon-ico_layoutnoview_sm", '\uf236');
		codePointMap_.put("icon-ico_leaf_lg", '\uf237');
		codePointMap_.put("icon-leaf", '\uf238');
		codePointMap_.put("icon-ico_legalgovt_lg", '\uf239');
		codePointMap_.put("icon-legal", '\uf23a');
		codePointMap_.put("icon-ico_lightbulb_lg", '\uf23b');
		codePointMap_.put("icon-lightbulb", '\uf23c');
		codePointMap_.put("icon-ico_link_lg", '\uf23d');
		codePointMap_.put("icon-link", '\uf23e');
		codePointMap_.put("icon-ico_linkedin_sq_lg", '\uf23f');
		codePointMap_.put("icon-linkedin-sign", '\uf240');
		codePointMap_.put("icon-ico_listol_lg", '\uf241');
		codePointMap_.put("icon-list-ol", '\uf242');
		codePointMap_.put("icon-ico_listul_lg", '\uf243');
		codePointMap_.put("icon-th-list", '\uf244');
		codePointMap_.put("icon-ico_localizerline_sq_lg", '\uf245');
		codePointMap_.put("icon-ico_localizerline_sq_sm", '\uf246');
		codePointMap_.put("icon-ico_lock_lg", '\uf247');
		codePointMap_.put("icon-lock", '\uf248');
		codePointMap_.put("icon-ico_login_lg", '\uf249');
		codePointMap_.put("icon-signin", '\uf24a');
		codePointMap_.put("icon-ico_logout_lg", '\uf24b');
		codePointMap_.put("icon-signout", '\uf24c');
		codePointMap_.put("icon-ico_magicwand_lg", '\uf24d');
		codePointMap_.put("icon-magic", '\uf24e');
		codePointMap_.put("icon-ico_magnet_lg", '\uf24f');
		codePointMap_.put("icon-magnet", '\uf250');
		codePointMap_.put("icon-ico_mail_lg", '\uf251');
		codePointMap_.put("icon-envelope-alt", '\uf252');
		codePointMap_.put("icon-ico_male_lg", '\uf253');
		codePointMap_.put("icon-ico_male_sm", '\uf254');
		codePointMap_.put("icon-ico_map_lg", '\uf255');
		codePointMap_.put("icon-ico_map_sm", '\uf256');
		codePointMap_.put("icon-ico_mapmarker_lg", '\uf257');
		codePointMap_.put("icon-map-marker", '\uf258');
		codePointMap_.put("icon-ico_measureangle_lg", '\uf259');
		codePointMap_.put("icon-ico_measureangle_sm", '\uf25a');
		codePointMap_.put("icon-ico_measurecalibration_lg", '\uf25b');
		codePointMap_.put("icon-ico_measurecalibration_sm", '\uf25c');
		codePointMap_.put("icon-ico_measuredistance_lg", '\uf25d');
		codePointMap_.put("icon-ico_measuredistance_sm", '\uf25e');
		codePointMap_.put("icon-ico_medicalkit_lg", '\uf25f');
		codePointMap_.put("icon-medkit", '\uf260');
		codePointMap_.put("icon-ico_medication_lg", '\uf261');
		codePointMap_.put("icon-ico_medication_sm", '\uf262');
		codePointMap_.put("icon-ico_medschedule_lg", '\uf263');
		codePointMap_.put("icon-ico_medschedule_sm", '\uf264');
		codePointMap_.put("icon-ico_module_lg", '\uf265');
		codePointMap_.put("icon-ico_module_sm", '\uf266');
		codePointMap_.put("icon-ico_modules_lg", '\uf267');
		codePointMap_.put("icon-ico_modules_sm", '\uf268');
		codePointMap_.put("icon-ico_moneydollar_lg", '\uf269');
		codePointMap_.put("icon-money", '\uf26a');
		codePointMap_.put("icon-ico_moneyeuro_lg", '\uf26b');
		codePointMap_.put("icon-ico_moneyeuro_sm", '\uf26c');
		codePointMap_.put("icon-ico_moneypound_lg", '\uf26d');
		codePointMap_.put("icon-ico_moneypound_sm", '\uf26e');
		codePointMap_.put("icon-ico_moneyyen_lg", '\uf26f');
		codePointMap_.put("icon-ico_moneyyen_sm", '\uf270');
		codePointMap_.put("icon-ico_monitorsetting_lg", '\uf271');
		codePointMap_.put("icon-ico_monitorsetting_sm", '\uf272');
		codePointMap_.put("icon-ico_moon_lg", '\uf273');
		codePointMap_.put("icon-ico_moon_sm", '\uf274');
		codePointMap_.put("icon-ico_multiplanar_lg", '\uf275');
		codePointMap_.put("icon-ico_multiplanar_sm", '\uf276');
		codePointMap_.put("icon-ico_muscular_sq_lg", '\uf277');
		codePointMap_.put("icon-ico_muscular_sq_sm", '\uf278');
		codePointMap_.put("icon-ico_navigateright_rnd_lg", '\uf279');
		codePointMap_.put("icon-ico_navigateright_rnd_sm", '\uf27a');
		codePointMap_.put("icon-ico_nervous_sq_lg", '\uf27b');
		codePointMap_.put("icon-ico_nervous_sq_sm", '\uf27c');
		codePointMap_.put("icon-ico_nextstudy_lg", '\uf27d');
		codePointMap_.put("icon-ico_nextstudy_sm", '\uf27e');
		codePointMap_.put("icon-ico_nfc_lg", '\uf27f');
		codePointMap_.put("icon-ico_nfc_sm", '\uf280');
		codePointMap_.put("icon-ico_note_lg", '\uf281');
		codePointMap_.put("icon-ico_note_sm", '\uf282');
		codePointMap_.put("icon-ico_nurse_lg", '\uf283');
		codePointMap_.put("icon-ico_nurse_sm", '\uf284');
		codePointMap_.put("icon-ico_office_lg", '\uf285');
		codePointMap_.put("icon-ico_office_sm", '\uf286');
		codePointMap_.put("icon-ico_oralliquid_lg", '\uf287');
		codePointMap_.put("icon-ico_oralliquid_sm", '\uf288');
		codePointMap_.put("icon-ico_oralpill_lg", '\uf289');
		codePointMap_.put("icon-ico_oralpill_sm", '\uf28a');
		codePointMap_.put("icon-ico_oraltablet_lg", '\uf28b');
		codePointMap_.put("icon-ico_oraltablet_sm", '\uf28c');
		codePointMap_.put("icon-ico_ovalroi_lg", '\uf28d');
		codePointMap_.put("icon-ico_ovalroi_sm", '\uf28e');
		codePointMap_.put("icon-ico_palette_lg", '\uf28f');
		codePointMap_.put("icon-ico_palette_sm", '\uf290');
		codePointMap_.put("icon-ico_panarrow_lg", '\uf291');
		codePointMap_.put("icon-move", '\uf292');
		codePointMap_.put("icon-ico_panhand_lg", '\uf293');
		codePointMap_.put("icon-ico_panhand_sm", '\uf294');
		codePointMap_.put("icon-ico_partlycloudy_lg", '\uf295');
		codePointMap_.put("icon-ico_partlycloudy_sm", '\uf296');
		codePointMap_.put("icon-ico_paste_lg", '\uf297');
		codePointMap_.put("icon-paste", '\uf298');
		codePointMap_.put("icon-ico_pause_rnd_lg", '\uf299');
		codePointMap_.put("icon-pause", '\uf29a');
		codePointMap_.put("icon-ico_pen_lg", '\uf29b');
		codePointMap_.put("icon-ico_pen_sm", '\uf29c');
		codePointMap_.put("icon-ico_pharmacy_lg", '\uf29d');
		codePointMap_.put("icon-ico_pharmacy_sm", '\uf29e');
		codePointMap_.put("icon-ico_phone_lg", '\uf29f');
		codePointMap_.put("icon-ico_phone_sm", '\uf2a0');
		codePointMap_.put("icon-ico_pinterest_sq_lg", '\uf2a1');
		codePointMap_.put("icon-pinterest-sign", '\uf2a2');
		codePointMap_.put("icon-ico_pixellens_lg", '\uf2a3');
		codePointMap_.put("icon-screenshot", '\uf2a4');
		codePointMap_.put("icon-ico_plan_lg", '\uf2a5');
		codePointMap_.put("icon-ico_plan_sm", '\uf2a6');
		codePointMap_.put("icon-ico_plane_lg", '\uf2a7');
		codePointMap_.put("icon-plane", '\uf2a8');
		codePointMap_.put("icon-ico_play_rnd_lg", '\uf2a9');
		codePointMap_.put("icon-play", '\uf2aa');
		codePointMap_.put("icon-ico_polygonroi_lg", '\uf2ab');
		codePointMap_.put("icon-ico_position1_lg", '\uf2ac');
		codePointMap_.put("icon-ico_position1_sm", '\uf2ad');
		codePointMap_.put("icon-ico_position2_lg", '\uf2ae');
		codePointMap_.put("icon-ico_position2_sm", '\uf2af');
		codePointMap_.put("icon-ico_power_lg", '\uf2b0');
		codePointMap_.put("icon-ico_power_sm", '\uf2b1');
		codePointMap_.put("icon-ico_prescription_lg", '\uf2b2');
		codePointMap_.put("icon-ico_prescription_sm", '\uf2b3');
		codePointMap_.put("icon-ico_presentation_lg", '\uf2b4');
		codePointMap_.put("icon-ico_presentation_sm", '\uf2b5');
		codePointMap_.put("icon-ico_preview_lg", '\uf2b6');
		codePointMap_.put("icon-eye-open", '\uf2b7');
		codePointMap_.put("icon-ico_previousstudy_lg", '\uf2b8');
		codePointMap_.put("icon-ico_previousstudy_sm", '\uf2b9');
		codePointMap_.put("icon-ico_print_lg", '\uf2ba');
		codePointMap_.put("icon-print", '\uf2bb');
		codePointMap_.put("icon-ico_procedure_sq_lg", '\uf2bc');
		codePointMap_.put("icon-ico_procedure_sq_sm", '\uf2bd');
		codePointMap_.put("icon-ico_pushpin_lg", '\uf2be');
		codePointMap_.put("icon-pushpin", '\uf2bf');
		codePointMap_.put("icon-ico_quote_sq_lg", '\uf2c0');
		codePointMap_.put("icon-quote-right", '\uf2c1');
		codePointMap_.put("icon-ico_radioactive_lg", '\uf2c2');
		codePointMap_.put("icon-ico_radioactive_sm", '\uf2c3');
		codePointMap_.put("icon-ico_rainy_lg", '\uf2c4');
		codePointMap_.put("icon-ico_rainy_sm", '\uf2c5');
		codePointMap_.put("icon-ico_record_lg", '\uf2c6');
		codePointMap_.put("icon-ico_record_sm", '\uf2c7');
		codePointMap_.put("icon-ico_rectal_lg", '\uf2c8');
		codePointMap_.put("icon-ico_rectal_sm", '\uf2c9');
		codePointMap_.put("icon-ico_rectangleroi_lg", '\uf2ca');
		codePointMap_.put("icon-ico_rectangleroi_sm", '\uf2cb');
		codePointMap_.put("icon-ico_recycle_lg", '\uf2cc');
		codePointMap_.put("icon-ico_recycle_sm", '\uf2cd');
		codePointMap_.put("icon-ico_redo_rnd_lg", '\uf2ce');
		codePointMap_.put("icon-repeat", '\uf2cf');
		codePointMap_.put("icon-ico_refresh_rnd_lg", '\uf2d0');
		codePointMap_.put("icon-ico_refresh_rnd_sm", '\uf2d1');
		codePointMap_.put("icon-ico_religion_lg", '\uf2d2');
		codePointMap_.put("icon-ico_religion_sm", '\uf2d3');
		codePointMap_.put("icon-ico_replace_sq_lg", '\uf2d4');
		codePointMap_.put("icon-ico_replace_sq_sm", '\uf2d5');
		codePointMap_.put("icon-ico_reply_lg", '\uf2d6');
		codePointMap_.put("icon-reply", '\uf2d7');
		codePointMap_.put("icon-ico_reports_lg", '\uf2d8');
		codePointMap_.put("icon-ico_reproduction_lg", '\uf2d9');
		codePointMap_.put("icon-ico_reproduction_sm", '\uf2da');
		codePointMap_.put("icon-ico_reset_rnd_lg", '\uf2db');
		codePointMap_.put("icon-ico_reset_rnd_sm", '\uf2dc');
		codePointMap_.put("icon-ico_resizehorizontal_lg", '\uf2dd');
		codePointMap_.put("icon-resize-horizontal", '\uf2de');
		codePointMap_.put("icon-ico_resizevertical_lg", '\uf2df');
		codePointMap_.put("icon-resize-vertical", '\uf2e0');
		codePointMap_.put("icon-ico_respiratory_sq_lg", '\uf2e1');
		codePointMap_.put("icon-ico_respiratory_sq_sm", '\uf2e2');
		codePointMap_.put("icon-ico_rotate90_lg", '\uf2e3');
		codePointMap_.put("icon-ico_rotate90_sm", '\uf2e4');
		codePointMap_.put("icon-ico_rotate_lg", '\uf2e5');
		codePointMap_.put("icon-ico_rotate_sm", '\uf2e6');
		codePointMap_.put("icon-ico_route_lg", '\uf2e7');
		codePointMap_.put("icon-ico_route_sm", '\uf2e8');
		codePointMap_.put("icon-ico_save_lg", '\uf2e9');
		codePointMap_.put("icon-save", '\uf2ea');
		codePointMap_.put("icon-ico_scanneddoc_lg", '\uf2eb');
		codePointMap_.put("icon-ico_scanneddoc_sm", '\uf2ec');
		codePointMap_.put("icon-barcode", '\uf2ed');
		codePointMap_.put("icon-ico_scheduler1_lg", '\uf2ee');
		codePointMap_.put("icon-time", '\uf2ef');
		codePointMap_.put("icon-ico_scheduler2_lg", '\uf2f0');
		codePointMap_.put("icon-ico_scheduler2_sm", '\uf2f1');
		codePointMap_.put("icon-ico_scroll_lg", '\uf2f2');
		codePointMap_.put("icon-ico_scroll_rnd_lg", '\uf2f3');
		codePointMap_.put("icon-ico_scroll_rnd_sm", '\uf2f4');
		codePointMap_.put("icon-ico_scroll_sm", '\uf2f5');
		codePointMap_.put("icon-ico_search_lg", '\uf2f6');
		codePointMap_.put("icon-search", '\uf2f7');
		codePointMap_.put("icon-ico_security_lg", '\uf2f8');
		codePointMap_.put("icon-ico_security_sm", '\uf2f9');
		codePointMap_.put("icon-ico_selectviewport_sq_lg", '\uf2fa');
		codePointMap_.put("icon-ico_selectviewport_sq_sm", '\uf2fb');
		codePointMap_.put("icon-ico_settings1_lg", '\uf2fc');
		codePointMap_.put("icon-cog", '\uf2fd');
		codePointMap_.put("icon-ico_settings2_lg", '\uf2fe');
		codePointMap_.put("icon-ico_settings2_sm", '\uf2ff');
		codePointMap_.put("icon-ico_share_lg", '\uf300');
		codePointMap_.put("icon-share", '\uf301');
		codePointMap_.put("icon-ico_signal_lg", '\uf302');
		codePointMap_.put("icon-signal", '\uf303');
		codePointMap_.put("icon-ico_singlepointroi_lg", '\uf304');
		codePointMap_.put("icon-ico_singlepointroi_sm", '\uf305');
		codePointMap_.put("icon-ico_sitemap_lg", '\uf306');
		codePointMap_.put("icon-sitexmap", '\uf307');
		codePointMap_.put("icon-ico_sizesync_lg", '\uf308');
		codePointMap_.put("icon-ico_sizesync_sm", '\uf309');
		codePointMap_.put("icon-ico_skeletal_sq_lg", '\uf30a');
		codePointMap_.put("icon-ico_skeletal_sq_sm", '\uf30b');
		codePointMap_.put("icon-ico_sort_sq_lg", '\uf30c');
		codePointMap_.put("icon-sort", '\uf30d');
		codePointMap_.put("icon-ico_spaceastronaut_lg", '\uf30e');
		codePointMap_.put("icon-ico_spaceastronaut_sm", '\uf30f');
		codePointMap_.put("icon-ico_spacemilkyway_lg", '\uf310');
		codePointMap_.put("icon-ico_spacemilkyway_sm", '\uf311');
		codePointMap_.put("icon-ico_spaceplanets_lg", '\uf312');
		codePointMap_.put("icon-ico_spaceplanets_sm", '\uf313');
		codePointMap_.put("icon-ico_spacerocket1_lg", '\uf314');
		codePointMap_.put("icon-ico_spacerocket1_sm", '\uf315');
		codePointMap_.put("icon-ico_spacerocket2_lg", '\uf316');
		codePointMap_.put("icon-ico_spacerocket2_sm", '\uf317');
		codePointMap_.put("icon-ico_spacesolarsystem1_lg", '\uf318');
		codePointMap_.put("icon-ico_spacesolarsystem1_sm", '\uf319');
		codePointMap_.put("icon-ico_spacesolarsystem2_lg", '\uf31a');
		codePointMap_.put("icon-ico_spacesolarsystem2_sm", '\uf31b');
		codePointMap_.put("icon-ico_spacesolarsystem3_lg", '\uf31c');
		codePointMap_.put("icon-ico_spacesolarsystem3_sm", '\uf31d');
		codePointMap_.put("icon-ico_spacetransmissions1_lg", '\uf31e');
		codePointMap_.put("icon-ico_spacetransmissions1_sm", '\uf31f');
		codePointMap_.put("icon-ico_spacetransmissions2_lg", '\uf320');
		codePointMap_.put("icon-ico_spacetransmissions2_sm", '\uf321');
		codePointMap_.put("icon-ico_spinner_lg", '\uf322');
		codePointMap_.put("icon-spinner", '\uf323');
		codePointMap_.put("icon-ico_star_lg", '\uf324');
		codePointMap_.put("icon-star", '\uf325');
		codePointMap_.put("icon-ico_starempty_lg", '\uf326');
		codePointMap_.put("icon-star-empty", '\uf327');
		codePointMap_.put("icon-ico_starhalf_lg", '\uf328');
		codePointMap_.put("icon-star-half", '\uf329');
		codePointMap_.put("icon-ico_statistics_sq_lg", '\uf32a');
		codePointMap_.put("icon-ico_statistics_sq_sm", '\uf32b');
		codePointMap_.put("icon-ico_stop_rnd_lg", '\uf32c');
		codePointMap_.put("icon-stop", '\uf32d');
		codePointMap_.put("icon-ico_stormy_lg", '\uf32e');
		codePointMap_.put("icon-ico_stormy_sm", '\uf32f');
		codePointMap_.put("icon-ico_strikethrough_sq_lg", '\uf330');
		codePointMap_.put("icon-strikethrough", '\uf331');
		codePointMap_.put("icon-ico_sublingual_lg", '\uf332');
		codePointMap_.put("icon-ico_sublingual_sm", '\uf333');
		codePointMap_.put("icon-ico_sunny_lg", '\uf334');
		codePointMap_.put("icon-ico_sunny_sm", '\uf335');
		codePointMap_.put("icon-ico_symbols_sq_lg", '\uf336');
		codePointMap_.put("icon-ico_symbols_sq_sm", '\uf337');
		codePointMap_.put("icon-ico_sync_lg", '\uf338');
		codePointMap_.put("icon-ico_sync_sm", '\uf339');
		codePointMap_.put("icon-ico_syringe_lg", '\uf33a');
		codePointMap_.put("icon-ico_syringe_sm", '\uf33b');
		codePointMap_.put("icon-ico_table_lg", '\uf33c');
		codePointMap_.put("icon-table", '\uf33d');
		codePointMap_.put("icon-ico_tag_lg", '\uf33e');
		codePointMap_.put("icon-tag", '\uf33f');
		codePointMap_.put("icon-ico_target_lg", '\uf340');
		codePointMap_.put("icon-ico_target_sm", '\uf341');
		codePointMap_.put("icon-ico_teaching_lg", '\uf342');
		codePointMap_.put("icon-ico_teaching_sm", '\uf343');
		codePointMap_.put("icon-ico_textheight_sq_lg", '\uf344');
		codePointMap_.put("icon-text-height", '\uf345');
		codePointMap_.put("icon-ico_textreport_lg", '\uf346');
		codePointMap_.put("icon-ico_textreport_sm", '\uf347');
		codePointMap_.put("icon-ico_textwidth_sq_lg", '\uf348');
		codePointMap_.put("icon-text-width", '\uf349');
		codePointMap_.put("icon-ico_thermometer_lg", '\uf34a');
		codePointMap_.put("icon-ico_thermometer_sm", '\uf34b');
		codePointMap_.put("icon-ico_thumbsdown_lg", '\uf34c');
		codePointMap_.put("icon-thumbs-down", '\uf34d');
		codePointMap_.put("icon-ico_thumbsup_lg", '\uf34e');
		codePointMap_.put("icon-thumbs-up", '\uf34f');
		codePointMap_.put("icon-ico_timeline_lg", '\uf350');
		codePointMap_.put("icon-ico_timeline_sm", '\uf351');
		codePointMap_.put("icon-ico_todo_lg", '\uf352');
		codePointMap_.put("icon-tasks", '\uf353');
		codePointMap_.put("icon-ico_twitter_sq_lg", '\uf354');
		codePointMap_.put("icon-twitter-sign", '\uf355');
		codePointMap_.put("icon-ico_underlined_sq_lg", '\uf356');
		codePointMap_.put("icon-underline", '\uf357');
		codePointMap_.put("icon-ico_undo_rnd_lg", '\uf358');
		codePointMap_.put("icon-undo", '\uf359');
		codePointMap_.put("icon-ico_unlink_lg", '\uf35a');
		codePointMap_.put("icon-ico_unlink_sm", '\uf35b');
		codePointMap_.put("icon-ico_unlock_lg", '\uf35c');
		codePointMap_.put("icon-unlock", '\uf35d');
		codePointMap_.put("icon-ico_urinary_sq_lg", '\uf35e');
		codePointMap_.put("icon-ico_urinary_sq_sm", '\uf35f');
		codePointMap_.put("icon-ico_user_female_lg", '\uf360');
		codePointMap_.put("icon-ico_user_female_sm", '\uf361');
		codePointMap_.put("icon-ico_user_groups_lg", '\uf362');
		codePointMap_.put("icon-group", '\uf363');
		codePointMap_.put("icon-ico_user_male_lg", '\uf364');
		codePointMap_.put("icon-user", '\uf365');
		codePointMap_.put("icon-ico_videos_lg", '\uf366');
		codePointMap_.put("icon-film", '\uf367');
		codePointMap_.put("icon-ico_vision_lg", '\uf368');
		codePointMap_.put("icon-ico_vision_sm", '\uf369');
		codePointMap_.put("icon-ico_vitals_lg", '\uf36a');
		codePointMap_.put("icon-ico_vitals_sm", '\uf36b');
		codePointMap_.put("icon-ico_volume_lg", '\uf36c');
		codePointMap_.put("icon-volume-up", '\uf36d');
		codePointMap_.put("icon-ico_weight_lg", '\uf36e');
		codePointMap_.put("icon-ico_weight_sm", '\uf36f');
		codePointMap_.put("icon-ico_windowclampedmode_sq_lg", '\uf370');
		codePointMap_.put("icon-ico_windowclampedmode_sq_sm", '\uf371');
		codePointMap_.put("icon-ico_windowlevels_lg", '\uf372');
		codePointMap_.put("icon-ico_windowlevels_sm", '\uf373');
		codePointMap_.put("icon-ico_wireless_lg", '\uf374');
		codePointMap_.put("icon-ico_wireless_sm", '\uf375');
		codePointMap_.put("icon-ico_wireless_sq_lg", '\uf376');
		codePointMap_.put("icon-ico_wireless_sq_sm", '\uf377');
		codePointMap_.put("icon-ico_worldamericas_lg", '\uf378');
		codePointMap_.put("icon-globe", '\uf379');
		codePointMap_.put("icon-ico_worldasia_lg", '\uf37a');
		codePointMap_.put("icon-ico_worldasia_sm", '\uf37b');
		codePointMap_.put("icon-ico_worldeurope_lg", '\uf37c');
		codePointMap_.put("icon-ico_worldeurope_sm", '\uf37d');
		codePointMap_.put("icon-ico_wrench_lg", '\uf37e');
		codePointMap_.put("icon-wrench", '\uf37f');
		codePointMap_.put("icon-ico_zoom200_lg", '\uf380');
		codePointMap_.put("icon-ico_zoom200_sm", '\uf381');
		codePointMap_.put("icon-ico_zoomcontinuous_lg", '\uf382');
		codePointMap_.put("icon-ico_zoomcontinuous_sm", '\uf383');
		codePointMap_.put("icon-ico_add_alt_lg", '\uf384');
		codePointMap_.put("icon-ico_add_alt_sm", '\uf385');
		codePointMap_.put("icon-ico_arrowdown_lg", '\uf386');
		codePointMap_.put("icon-circle-arrow-down", '\uf387');
		codePointMap_.put("icon-ico_arrowup_lg", '\uf388');
		codePointMap_.put("icon-circle-arrow-up", '\uf389');
		codePointMap_.put("icon-ico_arrowleft_lg", '\uf38a');
		codePointMap_.put("icon-circle-arrow-left", '\uf38b');
		codePointMap_.put("icon-ico_arrowright_lg", '\uf38c');
		codePointMap_.put("icon-circle-arrow-right", '\uf38d');
		codePointMap_.put("icon-chevron-down", '\uf38e');
		codePointMap_.put("icon-ico_chevron_left_lg", '\uf390');
		codePointMap_.put("icon-chevron-left", '\uf391');
		codePointMap_.put("icon-ico_chevron_right_lg", '\uf392');
		codePointMap_.put("icon-chevron-right", '\uf393');
		codePointMap_.put("icon-ico_chevron_up_lg", '\uf394');
		codePointMap_.put("icon-chevron-up", '\uf395');
		codePointMap_.put("icon-ico_exitfullscreen_lg", '\uf396');
		codePointMap_.put("icon-ico_exitfullscreen_sm", '\uf397');
		codePointMap_.put("icon-ico_instagram_lg", '\uf398');
		codePointMap_.put("icon-ico_instagram_sm", '\uf399');
		codePointMap_.put("icon-ico_menu_lg", '\uf39a');
		codePointMap_.put("icon-ico_menu_sm", '\uf39b');
		codePointMap_.put("icon-ico_refresh_alt_lg", '\uf39c');
		codePointMap_.put("icon-refresh", '\uf39d');
		codePointMap_.put("icon-ico_remove_lg", '\uf39e');
		codePointMap_.put("icon-remove", '\uf39f');
		codePointMap_.put("icon-ico_youtube_lg", '\uf3a0');
		codePointMap_.put("icon-ico_youtube_sm", '\uf3a1');
		codePointMap_.put("icon-ico_mutevolume_lg", '\uf3a2');
		codePointMap_.put("icon-ico_mutevolume_sm", '\uf3a3');
		codePointMap_.put("icon-ico_follow", '\uf3a4');
		codePointMap_.put("icon-ico_mobile", '\uf3a5');
		codePointMap_.put("icon-ico_webex", '\uf3a6');
		codePointMap_.put("icon-ico_2Col_lg", '\uf3a7');
		codePointMap_.put("icon-ico_2Col_sm", '\uf3a8');
		codePointMap_.put("icon-ico_3Col_lg", '\uf3a9');
		codePointMap_.put("icon-ico_3Col_sm", '\uf3aa');
		codePointMap_.put("icon-ico_alphaSort_lg", '\uf3ab');
		codePointMap_.put("icon-ico_alphaSort_sm", '\uf3ac');
		codePointMap_.put("icon-ico_alphaSort2_lg", '\uf3ad');
		codePointMap_.put("icon-ico_alphaSort2_sm", '\uf3ae');
		codePointMap_.put("icon-ico_arrowln_lg", '\uf3af');
		codePointMap_.put("icon-ico_arrowln_sm", '\uf3b0');
		codePointMap_.put("icon-ico_barchart_lg", '\uf3b1');
		codePointMap_.put("icon-bar-chart", '\uf3b2');
		codePointMap_.put("icon-ico_bracketLine_lg", '\uf3b3');
		codePointMap_.put("icon-ico_bracketLine_sm", '\uf3b4');
		codePointMap_.put("icon-ico_check1_lg", '\uf3b5');
		codePointMap_.put("icon-ico_check1_sm", '\uf3b6');
		codePointMap_.put("icon-ico_check2_lg", '\uf3b7');
		codePointMap_.put("icon-ico_check2_sm", '\uf3b8');
		codePointMap_.put("icon-ico_check3_lg", '\uf3b9');
		codePointMap_.put("icon-ico_check3_sm", '\uf3ba');
		codePointMap_.put("icon-ico_doubleDown_lg", '\uf3bb');
		codePointMap_.put("icon-double-angle-down", '\uf3bc');
		codePointMap_.put("icon-ico_doubleLeft_lg", '\uf3bd');
		codePointMap_.put("icon-double-angle-left", '\uf3be');
		codePointMap_.put("icon-ico_doubleRight_lg", '\uf3bf');
		codePointMap_.put("icon-double-angle-right", '\uf3c0');
		codePointMap_.put("icon-ico_doubleUp_lg", '\uf3c1');
		codePointMap_.put("icon-double-angle-up", '\uf3c2');
		codePointMap_.put("icon-ico_eject_lg", '\uf3c3');
		codePointMap_.put("icon-eject", '\uf3c4');
		codePointMap_.put("icon-ico_gears_lg", '\uf3c5');
		codePointMap_.put("icon-ico_gears_sm", '\uf3c6');
		codePointMap_.put("icon-ico_halfShield_lg", '\uf3c7');
		codePointMap_.put("icon-ico_halfShield_sm", '\uf3c8');
		codePointMap_.put("icon-ico_harddrive_lg", '\uf3c9');
		codePointMap_.put("icon-ico_harddrive_sm", '\uf3ca');
		codePointMap_.put("icon-ico_lineDown_lg", '\uf3cb');
		codePointMap_.put("icon-ico_lineDown_sm", '\uf3cc');
		codePointMap_.put("icon-ico_lineSort_lg", '\uf3cd');
		codePointMap_.put("icon-ico_lineSort_sm", '\uf3ce');
		codePointMap_.put("icon-ico_lineSort2_lg", '\uf3cf');
		codePointMap_.put("icon-ico_lineSort2_sm", '\uf3d0');
		codePointMap_.put("icon-ico_lineUp_lg", '\uf3d1');
		codePointMap_.put("icon-ico_lineUp_sm", '\uf3d2');
		codePointMap_.put("icon-ico_minus_lg", '\uf3d3');
		codePointMap_.put("icon-ico_minus_sm", '\uf3d4');
		codePointMap_.put("icon-ico_minus2_lg", '\uf3d5');
		codePointMap_.put("icon-ico_minus2_sm", '\uf3d6');
		codePointMap_.put("icon-ico_numSort_lg", '\uf3d7');
		codePointMap_.put("icon-ico_numSort_sm", '\uf3d8');
		codePointMap_.put("icon-ico_numSort2_lg", '\uf3d9');
		codePointMap_.put("icon-ico_numSort2_sm", '\uf3da');
		codePointMap_.put("icon-ico_squareLine_lg", '\uf3db');
		codePointMap_.put("icon-ico_squareLine_sm", '\uf3dc');
		codePointMap_.put("icon-ico_circle_arrow_down_lg", '\uf3dd');
		codePointMap_.put("icon-circle-arrow-down", '\uf3de');
		codePointMap_.put("icon-ico_circle_arrow_left_lg", '\uf3df');
		codePointMap_.put("icon-circle-arrow-left", '\uf3e0');
		codePointMap_.put("icon-ico_circle_arrow_right_lg", '\uf3e1');
		codePointMap_.put("icon-circle-arrow-right", '\uf3e2');
		codePointMap_.put("icon-ico_circle_arrow_up_lg", '\uf3e3');
		codePointMap_.put("icon-circle-arrow-up", '\uf3e4');
		codePointMap_.put("icon-ico_circle_blank_lg", '\uf3e5');
		codePointMap_.put("icon-circle-blank", '\uf3e6');
		codePointMap_.put("icon-ico_circle_lg", '\uf3e7');
		codePointMap_.put("icon-circle", '\uf3e8');
		codePointMap_.put("icon-ico_cogs_lg", '\uf3e9');
		codePointMap_.put("icon-cogs", '\uf3ea');
		codePointMap_.put("icon-ico_comment_alt_lg", '\uf3eb');
		codePointMap_.put("icon-comment-alt", '\uf3ec');
		codePointMap_.put("icon-ico_credit_card_lg", '\uf3ed');
		codePointMap_.put("icon-credit-card", '\uf3ee');
		codePointMap_.put("icon-ico_envelope_lg", '\uf3ef');
		codePointMap_.put("icon-envelope", '\uf3f0');
		codePointMap_.put("icon-ico_exchange_lg", '\uf3f1');
		codePointMap_.put("icon-exchange", '\uf3f2');
		codePointMap_.put("icon-ico_eye_close_lg", '\uf3f3');
		codePointMap_.put("icon-eye-close", '\uf3f4');
		codePointMap_.put("icon-ico_fast_backward_lg", '\uf3f5');
		codePointMap_.put("icon-fast-backward", '\uf3f6');
		codePointMap_.put("icon-ico_heart_empty_lg", '\uf3f7');
		codePointMap_.put("icon-heart-empty", '\uf3f8');
		codePointMap_.put("icon-ico_laptop_lg", '\uf3f9');
		codePointMap_.put("icon-laptop", '\uf3fa');
		codePointMap_.put("icon-minus-sign", '\uf3fb');
		codePointMap_.put("icon-ico_off_lg", '\uf3fd');
		codePointMap_.put("icon-off", '\uf3fe');
		codePointMap_.put("icon-ico_ok_circle_lg", '\uf3ff');
		codePointMap_.put("icon-ok-circle", '\uf400');
		codePointMap_.put("icon-ico_ok_lg", '\uf401');
		codePointMap_.put("icon-ok", '\uf402');
		codePointMap_.put("icon-ico_play_circle_lg", '\uf403');
		codePointMap_.put("icon-play-circle", '\uf404');
		codePointMap_.put("icon-ico_quote_left_lg", '\uf405');
		codePointMap_.put("icon-quote-left", '\uf406');
		codePointMap_.put("icon-ico_random_lg", '\uf407');
		codePointMap_.put("icon-random", '\uf408');
		codePointMap_.put("icon-ico_resize_full_lg", '\uf409');
		codePointMap_.put("icon-resize-full", '\uf40a');
		codePointMap_.put("icon-ico_resize_small_lg", '\uf40b');
		codePointMap_.put("icon-resize-small", '\uf40c');
		codePointMap_.put("icon-ico_sort_lg", '\uf40d');
		codePointMap_.put("icon-sort", '\uf40e');
		codePointMap_.put("icon-ico_step_forward_lg", '\uf40f');
		codePointMap_.put("icon-step-forward", '\uf410');
		codePointMap_.put("icon-ico_th_large_lg", '\uf411');
		codePointMap_.put("icon-th-large", '\uf412');
		codePointMap_.put("icon-ico_th_lg", '\uf413');
		codePointMap_.put("icon-th", '\uf414');
		codePointMap_.put("icon-ico_upload_lg", '\uf415');
		codePointMap_.put("icon-upload-alt", '\uf416');
		codePointMap_.put("icon-ico_volume_down_lg", '\uf417');
		codePointMap_.put("icon-volume-down", '\uf418');
		codePointMap_.put("icon-ico_volume_off_lg", '\uf419');
		codePointMap_.put("icon-volume-off", '\uf41a');
		codePointMap_.put("icon-ico_zoom_in_lg", '\uf41b');
		codePointMap_.put("icon-zoom-out", '\uf41d');
		codePointMap_.put("icon-zoom-in", '\uf41e');
		codePointMap_.put("icon-ico_asterisk_lg", '\uf41f');
		codePointMap_.put("icon-asterisk", '\uf420');
		codePointMap_.put("icon-ico_carot_down_lg", '\uf421');
		codePointMap_.put("icon-carot-down", '\uf422');
		codePointMap_.put("icon-ico_carot_left_lg", '\uf423');
		codePointMap_.put("icon-caret-left", '\uf424');
		codePointMap_.put("icon-ico_carot_right_lg", '\uf425');
		codePointMap_.put("icon-caret-right", '\uf426');
		codePointMap_.put("icon-ico_carot_up_lg", '\uf427');
		codePointMap_.put("icon-caret-up", '\uf428');
		codePointMap_.put("icon-ico_remove_circle_lg", '\uf429');
		codePointMap_.put("icon-remove-circle", '\uf42a');
		codePointMap_.put("icon-ico_warning_lg", '\uf42b');
		codePointMap_.put("icon-ico_warning_sm", '\uf42c');
		codePointMap_.put("icon-ico_keyboard_lg", '\uf42d');
		codePointMap_.put("icon-ico_minus", '\uf42d');
		codePointMap_.put("icon-ico_keyboard_sm", '\uf42e');
		codePointMap_.put("icon-ico_mouse_lg", '\uf42f');
		codePointMap_.put("icon-ico_mouse_sm", '\uf430');
		codePointMap_.put("icon-missing-glyph", '\u0000');
	}

	private static Map<String, Dimension> sizeMap_ = new HashMap<String, Dimension>();
	static
	{
		sizeMap_.put("icon-default", new Dimension(14, 14));
		sizeMap_.put("icon-large", new Dimension(18, 18));
		sizeMap_.put("icon-huge", new Dimension(24, 24));
		sizeMap_.put("icon-colossal", new Dimension(36, 37));
		sizeMap_.put("icon-gargantuan", new Dimension(100, 72));
	};
	
	static JPanel p_;
	static String demoSize_ = "icon-default";
	static Color[] demoColor_ = new Color[]{Color.black, Color.white};;
	static boolean reverse_ = false;

	public static void main(String[] argv) throws Exception
	{
		try
		{
			UIManager.setLookAndFeel("com.ge.med.iungo.laf.HDxLightsOnLookAndFeel");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel pp = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		JComboBox size = new JComboBox(new Object[]{"icon-default", "icon-large", "icon-huge", "icon-colossal", "icon-gargantuan"});
		pp.add(size);
		size.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent ie)
			{
				demoSize_ = "" + size.getSelectedItem();
				updateUI();
			}
		});
		JComboBox color = new JComboBox(new Object[]{"plain", "fancy", "painful", "tasteless"});
		pp.add(color);
		color.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent ie)
			{
				switch("" + color.getSelectedItem())
				{
					case "plain":
						demoColor_ = new Color[]{Color.black, Color.white};
						break;
					case "fancy":
						demoColor_ = new Color[]{new Color(0x333366), new Color(0xDDDDFF)};
						break;
					case "painful":
						demoColor_ = new Color[]{Color.magenta, Color.green};
						break;
					case "tasteless":
						demoColor_ = new Color[]{Color.magenta.darker(), Color.pink};
						break;
				}
				updateUI();
			}
		});
		JCheckBox reverse = new JCheckBox("reverse", false);
		pp.add(reverse);
		reverse.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent ie)
			{
				reverse_ = !reverse_;
				updateUI();
			}
		});
		f.add(pp, BorderLayout.NORTH);
		p_ = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 10));
		p_.setPreferredSize(new Dimension(1600, 9999));
		for(String k : getIconNames())
		{
			char c = codePointMap_.get(k);
			if(getDefaultFont().canDisplay(c))
			{
				Icon i = new CSSFontIcon(k);
				JLabel l = new JLabel(k, i, SwingConstants.RIGHT);
				l.setFont(null);
				l.setForeground(null);
				l.setBackground(null);
				p_.add(l);
			}
			else
				System.out.println("Can't display " + k);
		}
		f.add(new JScrollPane(p_));
		f.pack();
		f.setVisible(true);
	}
	
	private static void updateUI()
	{
		p_.setBackground(demoColor_[reverse_?0:1]);
		for(Component c : p_.getComponents())
		{
			try
			{
				JLabel l = (JLabel)c;
				l.setForeground(demoColor_[reverse_?1:0]);
				l.setIcon(new CSSFontIcon(l.getText() + " " + demoSize_));
			}
			catch(Exception ex)
			{
			}
		}
	}
}
