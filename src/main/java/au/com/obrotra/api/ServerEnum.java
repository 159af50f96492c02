/*
 * Filter choices for plant and seed searches shown in Gallery widgets. Each enum pairs a label
 * from toString, an icon from getIcon and a query value from toServerString, and
 * Util.getServerString turns the selected entry into the request value. Icons are looked up by
 * ordinal, so each ICONS array must list one drawable per constant in declaration order, or
 * getIcon throws ArrayIndexOutOfBoundsException. Every toServerString starts from the constant
 * name through super.toString, so changing a display label never changes the value sent.
 */
package au.com.obrotra.api;

import android.widget.Gallery;

import au.com.obrotra.R;

public interface ServerEnum {

	int getIcon();
	String toServerString();

	public static class Util {

		/**
		 * Returns null both for a missing gallery and for an Any selection. The check ignores case
		 * because some enums lower-case their values, such as PlantHeight sending any. The
		 * selected item must be a ServerEnum, or the cast throws.
		 */
		public static String getServerString(Gallery gallery) {

			if (gallery != null) {

				String value = ((ServerEnum) gallery.getSelectedItem()).toServerString();
				return value.equalsIgnoreCase("Any") ? null : value;
			}

			return null;
		}
	}

	static enum PlantType implements ServerEnum {

		Flower, Any, Vegetable, Herb;

		/**
		 * Declared as an instance field, so each constant holds its own copy of the array.
		 */
		private int ICONS[] = { R.drawable.icon_flower, R.drawable.icon_plant_type_any, R.drawable.icon_veg, R.drawable.icon_herb };

		@Override
		public int getIcon() {
			return ICONS[this.ordinal()];
		}

		@Override
		public String toServerString() {
			// Lower-cased name; for example, Vegetable is sent as vegetable.
			return super.toString().toLowerCase();
		}

	}

	static enum Climate implements ServerEnum {

		Cool, Any, Temperate, Sub_Tropical;

		private int ICONS[] = { R.drawable.icon_temp_cold, R.drawable.icon_temp_any, R.drawable.icon_temp_warm, R.drawable.icon_temp_hot };

		@Override
		public int getIcon() {
			return ICONS[this.ordinal()];
		}

		@Override
		public String toString() {
			// Sub_Tropical both shows and is sent as Sub-Tropical, keeping its capitals.
			return super.toString().replaceAll("_", "-");
		}

		@Override
		public String toServerString() {
			return super.toString().replaceAll("_", "-");
		}

	}

	static enum PlantPlacement implements ServerEnum {

		Full_Sun, Any, Part_Shade;

		private int ICONS[] = { 
			R.drawable.icon_sun, R.drawable.icon_suitability_any, R.drawable.icon_semishade 
		};

		@Override
		public int getIcon() {
			return ICONS[this.ordinal()];
		}

		@Override
		public String toString() {
			return super.toString().replaceAll("_", " ");
		}

		@Override
		public String toServerString() {
			return super.toString().replaceAll("_", " ");
		}

	}

	static enum SeedPlacement implements ServerEnum {

		Full_Sun, Any, Part_Shade;

		private int ICONS[] = { R.drawable.icon_sun, R.drawable.icon_suitability_any, R.drawable.icon_semishade };

		@Override
		public int getIcon() {
			return ICONS[this.ordinal()];
		}

		@Override
		public String toString() {
			return super.toString().replaceAll("_", " ");
		}

		@Override
		public String toServerString() {
			// Differs from PlantPlacement only by lower-casing: Part_Shade is sent as part shade
			// rather than Part Shade.
			return super.toString().toLowerCase().replaceAll("_", " ");
		}

	}

	static enum WaterUsage implements ServerEnum {

		Low, Any, Medium, High;

		private int ICONS[] = { R.drawable.icon_water_low, R.drawable.icon_water_any, R.drawable.icon_water_med, R.drawable.icon_water_high };

		@Override
		public int getIcon() {
			return ICONS[this.ordinal()];
		}

		@Override
		public String toString() {
			return super.toString();
		}

		@Override
		public String toServerString() {
			return super.toString();
		}

	}

	static enum PlantHeight implements ServerEnum {

		_0__0___5m, _0___5__1m, _1__2m, _2__4m, Any, _4__10m, _10__25m, _25__50m, _50m_or_taller;

		private int ICONS[] = { R.drawable.icon_height1, R.drawable.icon_height2, R.drawable.icon_height3, R.drawable.icon_height4, R.drawable.icon_height_any,
			R.drawable.icon_height5, R.drawable.icon_height6, R.drawable.icon_height7, R.drawable.icon_height8, };

		@Override
		public int getIcon() {
			return ICONS[this.ordinal()];
		}

		@Override
		public String toString() {
			// The order of replacements matters. After the leading underscore is dropped, triple
			// underscores become dots before doubles become dashes: _0___5__1m becomes 0___5__1m,
			// then 0.5__1m, then 0.5-1m. Likewise _50m_or_taller becomes 50m or taller. Replacing
			// __ first would turn 0___5 into 0- 5.
			return super.toString().replaceFirst("_", "").replaceAll("___", ".").replaceAll("__", "-").replaceAll("_", " ");
		}

		@Override
		public String toServerString() {
			// Same mapping after lower-casing, so values match the labels except for case; for
			// example, Any is sent as any.
			return super.toString().toLowerCase().replaceFirst("_", "").replaceAll("___", ".").replaceAll("__", "-").replaceAll("_", " ");
		}
	}

	static enum GrowthType implements ServerEnum {
		Annual, Bulbs_Corms, Cacti_Succulents, Climber, Fern, Any, Grass, Palm, Perennial, Shrub, Trees;

		private int ICONS[] = { R.drawable.icon_annual, R.drawable.icon_bulb, R.drawable.icon_cacti, R.drawable.icon_climbing, R.drawable.icon_fern,
			R.drawable.icon_growth_type_any, R.drawable.icon_grass, R.drawable.icon_palm, R.drawable.icon_perennial, R.drawable.icon_shrub,
			R.drawable.icon_tree, };

		@Override
		public int getIcon() {
			return ICONS[this.ordinal()];
		}

		@Override
		public String toString() {
			// Only the first underscore becomes an ampersand: Bulbs_Corms shows as Bulbs & Corms
			// but is sent as BulbsCorms.
			return super.toString().replaceFirst("_", " & ");
		}

		@Override
		public String toServerString() {
			return super.toString().replaceAll("_", "");
		}
	}
	
	static enum PlantUse implements ServerEnum {
		
		Cut_Flowers,
		Edible_Plants,
		Ground_Cover,
		Herbal,
		Any,
		Large_Gardens,
		Low_Hedges,
		Screen_Hedges,
		Coastal_Planting,
		Small_Gardens;

		private int ICONS[] = {
			R.drawable.icon_flower,
			R.drawable.icon_edible_plants,
			R.drawable.icon_groundcover,
			R.drawable.icon_herb,
			R.drawable.icon_plant_type_any,
			R.drawable.icon_large_garden,
			R.drawable.icon_low_hedge,
			R.drawable.icon_screen_hedge,
			R.drawable.icon_coastal,
			R.drawable.icon_small_garden,
		};

		@Override
		public int getIcon() {
			return ICONS[this.ordinal()];
		}

		@Override
		public String toString() {
			// The label spaces the words while the server value joins them; for example,
			// Cut_Flowers shows as Cut Flowers and is sent as CutFlowers.
			return super.toString().replaceAll("_", " ");
		}

		@Override
		public String toServerString() {
			return super.toString().replaceAll("_", "");
		}
	}
	
	/**
	 * A subset of the PlantUse constants in a different order, so ordinals and icons do not line
	 * up between the two enums.
	 */
	static enum PlantInfoUse implements ServerEnum {
		
		Cut_Flowers,
		Ground_Cover,
		Large_Gardens,
		Any,
		Low_Hedges,
		Screen_Hedges,
		Coastal_Planting,
		Small_Gardens;

		private int ICONS[] = {
			R.drawable.icon_flower,
			R.drawable.icon_groundcover,
			R.drawable.icon_large_garden,
			R.drawable.icon_plant_type_any,
			R.drawable.icon_low_hedge,
			R.drawable.icon_screen_hedge,
			R.drawable.icon_coastal,
			R.drawable.icon_small_garden,
		};

		@Override
		public int getIcon() {
			return ICONS[this.ordinal()];
		}

		@Override
		public String toString() {
			return super.toString().replaceAll("_", " ");
		}

		@Override
		public String toServerString() {
			// Same joining as PlantUse, so Low_Hedges is sent as LowHedges in either enum.
			return super.toString().replaceAll("_", "");
		}
	}

}
