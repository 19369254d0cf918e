/*
 * Picks checked and unchecked colours for tags. The constructor reads colours and domain names
 * from resources and builds a two-level lookup: first by tag kind, then, for Domain tags, by tag
 * text matched against four domain-name strings. Each path ends in a FixedTagColors, and any
 * unmatched key falls back to the default blue style. Every style's checked colour is white; only
 * the unchecked colour differs per category.
 */
package org.solrefen.mycpd.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.TagSelector.ColorProvider;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.rules.api.Tag.TagKind;

public class TagColorProvider implements ColorProvider {

	/**
	 * Maps each key to the provider at the same index in vars, so vars must be at least as long as
	 * keys. A repeated key keeps the later provider.
	 */
	private static abstract class KeyedTagStyles<Key> implements ColorProvider {

		Map<Key, ColorProvider> styles = new HashMap<Key, ColorProvider>();
		ColorProvider fallback;

		public KeyedTagStyles(Key[] keys, ColorProvider[] vars,
				ColorProvider fallback) {
			int i = 0;
			for (Key key : keys) {
				ColorProvider var = vars[i++];
				styles.put(key, var);
			}
			this.fallback = fallback;
		}

		abstract public Key keyOf(Tag tag);

		private ColorProvider resolveStyle(Tag tag) {
			Key key = keyOf(tag);
			// A key with no entry, including a null key, falls back to the fallback provider.
			ColorProvider res = styles.get(key);
			return res == null ? fallback : res;
		}

		@Override
		public int getUncheckedColor(Tag tag) {
			return resolveStyle(tag).getUncheckedColor(tag);
		}

		@Override
		public int getCheckedColor(Tag tag) {
			return resolveStyle(tag).getCheckedColor(tag);
		}

	}

	private static class TypeTagStyles extends KeyedTagStyles<TagKind> {

		public TypeTagStyles(TagKind[] tagTypes, ColorProvider[] vars,
				ColorProvider fallback) {
			super(tagTypes, vars, fallback);
		}

		@Override
		public TagKind keyOf(Tag tag) {
			return resolveStyle(tag);
		}

		/**
		 * This does not override the base class's private resolveStyle; it only extracts the key
		 * that keyOf returns.
		 */
		public TagKind resolveStyle(Tag tag) {
			return tag.getKind();
		}
	}

	private static class TextTagStyles extends KeyedTagStyles<String> {

		public TextTagStyles(String[] tagTexts, ColorProvider[] vars,
				ColorProvider fallback) {
			super(tagTexts, vars, fallback);
		}

		@Override
		public String keyOf(Tag tag) {
			return resolveStyle(tag);
		}

		public String resolveStyle(Tag tag) {
			return tag.getText();
		}
	}

	private final static class FixedTagColors implements ColorProvider {

		private final int secondaryColor;
		private final int primaryColor;

		/**
		 * primaryColor is the checked colour and secondaryColor the unchecked one.
		 */
		public FixedTagColors(int primaryColor, int secondaryColor) {
			this.secondaryColor = secondaryColor;
			this.primaryColor = primaryColor;
		}

		@Override
		public int getUncheckedColor(Tag tag) {
			return secondaryColor;
		}

		@Override
		public int getCheckedColor(Tag tag) {
			return primaryColor;
		}
	}

	Resources resources;
	ColorProvider styleProvider;

	public TagColorProvider(Context context) {
		this.resources = context.getResources();

		int whiteColor = getColor(R.color.white);

		int defaultTagBlue = getColor(R.color.gmc_dark_blue);
		int domain1Color = getColor(R.color.tag_domain_1);
		int domain2Color = getColor(R.color.tag_domain_2);
		int domain3Color = getColor(R.color.tag_domain_3);
		int domain4Color = getColor(R.color.tag_domain_4);
		int cpdTypeColor = getColor(R.color.tag_cpd_type);
		int objectiveTagColor = getColor(R.color.tag_objective);
		int customTagColor = getColor(R.color.tag_custom);

		// White is passed first, so it is the checked colour; the second value is the unchecked
		// colour.
		FixedTagColors defaultTagColors = new FixedTagColors(whiteColor,
				defaultTagBlue);
		FixedTagColors cpdTypeTagColors = new FixedTagColors(whiteColor,
				cpdTypeColor);
		FixedTagColors domain1TagColors = new FixedTagColors(whiteColor,
				domain1Color);
		FixedTagColors domain2TagColors = new FixedTagColors(whiteColor,
				domain2Color);
		FixedTagColors domain3TagColors = new FixedTagColors(whiteColor,
				domain3Color);
		FixedTagColors domain4TagColors = new FixedTagColors(whiteColor,
				domain4Color);

		// A Domain tag whose text equals the safety_and_quality string gets domain3TagColors; any
		// other text gets the default blue.
		TextTagStyles domainStyle = new TextTagStyles(new String[] {
				getString(R.string.knowledge_skills_and_performance),
				getString(R.string.communication_partnership_and_teamwork),
				getString(R.string.safety_and_quality),
				getString(R.string.maintaining_trust), }, new ColorProvider[] {
				domain1TagColors, domain2TagColors, domain3TagColors,
				domain4TagColors, }, defaultTagColors);

		FixedTagColors objectiveTagColors = new FixedTagColors(whiteColor,
				objectiveTagColor);
		FixedTagColors customTagColors = new FixedTagColors(whiteColor,
				customTagColor);

		// For example, an Objective tag resolves to objectiveTagColors, while a kind not listed
		// here gets defaultTagColors.
		styleProvider = new TypeTagStyles(new TagKind[] { TagKind.CPDType,
				TagKind.Domain, TagKind.Objective, TagKind.Custom },
				new ColorProvider[] { cpdTypeTagColors, domainStyle,
						objectiveTagColors, customTagColors }, defaultTagColors);

		// After this, getColor and getString would throw NullPointerException, so they only work
		// during construction.
		this.resources = null;
	}

	public int getColor(int id) {
		return resources.getColor(id);
	}

	@Override
	public int getCheckedColor(Tag tag) {
		return styleProvider.getCheckedColor(tag);
	}

	@Override
	public int getUncheckedColor(Tag tag) {
		return styleProvider.getUncheckedColor(tag);
	}

	public String getString(int id) {
		return resources.getString(id);
	};

}
