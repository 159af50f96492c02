/*
 * Client for the garden web service. Each request method maps one call to a path relative to
 * API_BASE, picks the HTTP verb through the inherited get or auth* helpers, and names the class
 * the JSON reply is read into for the caller's ResponseHandler. Catalogue lookups for plants and
 * virtual plants use plain get, while projects, plots, seeds, notifications and user records go
 * through authGet, authPost, authPut or authDelete. Only login builds its own header map and calls
 * request directly. The nested classes are reply and body shapes whose public fields match JSON
 * keys, and ShoppingListItem folds items from several sources into one list entry.
 */
package au.com.obrotra.api;

import android.util.Base64;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.api.RedAntAPI.ProductDetails;
import au.com.obrotra.api.RedAntAPI.SeedDetails;

import com.selveto.gcm.GCMService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SelvetoAPI extends JsonAPI {

	/**
	 * Read once at class load from the garden.api system property, with the built-in address as
	 * fallback. Paths below carry no leading slash, and getNotification strips a leading /api/ to
	 * match this base.
	 */
	private static final String API_BASE = System.getProperty("garden.api", "https://mobileapi.garden.example/api/");
	/**
	 * Header names used only by login to carry the email and password.
	 */
	private static final String HEADER_EMAIL = "YATESAPP-EMAIL";
	private static final String HEADER_PASSWORD = "YATESAPP-PASSWORD";

	public SelvetoAPI(BaseActivity context, String deviceId, String accessToken) {
		super(context, deviceId, accessToken);

		// If API_BASE is not a valid URL, the exception is only printed. Construction still
		// succeeds, and baseUrl keeps whatever the superclass constructor left in it.
		try {
			baseUrl = new URL(API_BASE);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Query values follow the handler as alternating name/value pairs, in the same order as the
	 * arguments.
	 */
	public void findVirtualPlants(String plantUse, String climate, String placement, ResponseHandler<VirtualPlant[]> handler) {
		get("virtualPlants", VirtualPlant[].class, handler, "plantUse", plantUse, "climate", climate, "placement", placement);
	}
	public void findVirtualPlants(String keywords, ResponseHandler<VirtualPlant[]> handler) {
		get("virtualPlants", VirtualPlant[].class, handler, "keywords", keywords);
	}

	/**
	 * The waterUse argument is sent under the key waterUsage, and the height bounds travel as
	 * unparsed strings.
	 */
	public void findPlants(String plantUse, String climate, String placement, String growthType, String minHeight, String maxHeight, String waterUse, ResponseHandler<Plant[]> handler) {
		get("plants", Plant[].class, handler, "plantUse", plantUse, "climate", climate, "placement", placement, "growthType", growthType, "minHeight", minHeight, "maxHeight",
			maxHeight, "waterUsage", waterUse);
	}
	public void findPlants(String keywords, ResponseHandler<Plant[]> handler) {
		get("plants", Plant[].class, handler, "keywords", keywords);
	}

	public void getPlantDetails(int plantId, ResponseHandler<PlantDetails> handler) {
		get("plants/" + plantId, PlantDetails.class, handler);
	}

	public void getProjects(ResponseHandler<Project[]> handler) {
		authGet("projects", Project[].class, handler);
	}
	public void getProjectDetails(int projectId, ResponseHandler<ProjectDetails> handler) {
		authGet("projects/" + projectId, ProjectDetails.class, handler);
	}
	/**
	 * The image bytes are Base64-encoded with NO_WRAP, so the value has no line breaks inside the
	 * JSON field.
	 */
	public void createProject(String name, byte[] image, ResponseHandler<ProjectDetails> handler) {
		authPost("projects", ProjectDetails.class, handler, "name", name, "photo", Base64.encodeToString(image, Base64.NO_WRAP));
	}
	/**
	 * Sends the whole project in one PUT: the id both in the path and as projectId, the snapshot
	 * as unwrapped Base64, and the ProjectPlant array as a nested value. The reply is
	 * ProjectSaveDetails, which has no plants array.
	 */
	public void saveProject(int projectId, String name, byte[] snapshot, ProjectPlant[] plants, ResponseHandler<ProjectSaveDetails> handler) {
		authPut("projects/" + projectId, ProjectSaveDetails.class, handler, "projectId", projectId, "name", name, "snapshot", Base64.encodeToString(snapshot, Base64.NO_WRAP), "plants", plants);
	}
	/**
	 * Removes a single placed plant by its own ProjectPlant id; the project id is not needed.
	 */
	public void deleteProjectPlant(int projectPlantId, ResponseHandler<Response> handler) {
		authDelete("projects/plants/" + projectPlantId, Response.class, handler);
	}
	public void deleteProject(int projectId, ResponseHandler<Response> handler) {
		authDelete("projects/" + projectId, Response.class, handler);
	}

	public void getPlots(ResponseHandler<Plot[]> handler) {
		authGet("plots", Plot[].class, handler);
	}
	public void createPlot(String name, ResponseHandler<PlotResponse> handler) {
		authPost("plots", PlotResponse.class, handler, "name", name);
	}
	public void renamePlot(int plotId, String name, ResponseHandler<Response> handler) {
		authPut("plots/" + plotId, Response.class, handler, "name", name);
	}
	public void deletePlot(int plotId, ResponseHandler<PlotResponse> handler) {
		authDelete("plots/" + plotId, PlotResponse.class, handler);
	}

	/**
	 * createUserSeed and addSeedToPlot post to the same plots/seeds path. The first sends a
	 * free-text name with no seedId, and the second sends a catalogue seedId with no name.
	 */
	public void createUserSeed(int plotId, String name, String datePlanted, ResponseHandler<UserSeed> handler) {
		authPost("plots/seeds", UserSeed.class, handler, "plotId", plotId, "name", name, "plantedDate", datePlanted);
	}
	/**
	 * seedId is a boxed Integer, so a seed without a catalogue entry can be updated with null.
	 */
	public void updateSeed(int userSeedId, int plotId, Integer seedId, String name, String datePlanted, ResponseHandler<UserSeed> handler) {
		authPut("plots/seeds/" + userSeedId, UserSeed.class, handler, "plotId", plotId, "seedId", seedId, "name", name, "plantedDate", datePlanted);
	}
	public void addSeedToPlot(int plotId, int seedId, String datePlanted, ResponseHandler<UserSeed> handler) {
		authPost("plots/seeds", UserSeed.class, handler, "plotId", plotId, "seedId", seedId, "plantedDate", datePlanted);
	}
	public void deleteUserSeed(int userSeedId, ResponseHandler<Response> handler) {
		authDelete("plots/seeds/" + userSeedId, Response.class, handler);
	}

	public void getPlotDetails(int plotId, ResponseHandler<PlotDetails> handler) {
		authGet("plots/" + plotId, PlotDetails.class, handler);
	}

	public void getRelatedProducts(int plotId, ResponseHandler<Product[]> handler) {
		authGet("plots/" + plotId + "/products", Product[].class, handler);
	}

	/**
	 * notificationUrl arrives as a server path, and the anchored regex removes only a leading
	 * /api/. For example, /api/notifications/5 becomes notifications/5, while a path without that
	 * prefix passes through unchanged.
	 */
	public void getNotification(String notificationUrl, ResponseHandler<String> handler) {
		authGet(notificationUrl.replaceFirst("^/api/", ""), String.class, handler);
	}

	/**
	 * Unlike the auth* calls, login fills the headers itself: the device id from GCMService plus
	 * email and password. It then sends a GET on me with no body and reads a LoginResponse, which
	 * is the User record plus accessToken.
	 */
	public void login(String username, String password, ResponseHandler<LoginResponse> handler) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(HEADER_DEVICE_ID, GCMService.getUniqueDeviceId(context));
		headers.put(HEADER_EMAIL, username);
		headers.put(HEADER_PASSWORD, password);
		request("me", RequestMethod.GET, headers, null, null, LoginResponse.class, handler);
	}
	/**
	 * Same me path as login, but sent through authGet and read as a plain User without a token.
	 */
	public void getUserInfo(ResponseHandler<User> handler) {
		authGet("me", User.class, handler);
	}
	/**
	 * The User object itself is the request body, passed through the overload that takes the body
	 * between the reply class and the handler.
	 */
	public void updateUserInfo(User user, ResponseHandler<Response> handler) {
		authPut("users", Response.class, user, handler);
	}

	/**
	 * Registration also goes through authPost with the User as body; the reply carries accessToken
	 * and password rather than a User.
	 */
	public void registerUser(User user, ResponseHandler<RegistrationResponse> handler) {
		authPost("users", RegistrationResponse.class, user, handler);
	}

	/**
	 * Reply of getPlotDetails: the Plot fields plus the seeds planted in that plot.
	 */
	public static class PlotDetails extends Plot {
		public Seed seeds[];
	}

	/**
	 * List entry from getPlots. Its parent PlotResponse, just id and name, is what createPlot and
	 * deletePlot return.
	 */
	public static class Plot extends PlotResponse {
		public int planted;
		public String images[];
	}

	/**
	 * Reply shape for the seed create and update calls. Here seedId is a plain int, whereas Seed
	 * uses a nullable Integer and float day counts.
	 */
	public static class UserSeed extends IdResponse {
		public String name;
		public int seedId;
		public int plotId;
		public String status;
		public double daysUntilGermination;
		public double daysUntilMaturity;
		public String description;
		public String imageUrl;
		public String plantedDate;
		public boolean isFlower;
	}

	/**
	 * Seed entry inside PlotDetails; seedId is boxed, so unlike UserSeed it can hold null.
	 */
	public static class Seed extends IdResponse {
		public String name;
		public String status;
		public float daysUntilGermination;
		public float daysUntilMaturity;
		public String description;
		public String imageUrl;
		public String plantedDate;
		public boolean isFlower;
		public Integer seedId;
	}

	public static class PlotResponse extends IdResponse {
		public String name;
	}

	/**
	 * The chain ProjectDetails, ProjectSaveDetails, Project grows by call: the list reads name,
	 * date and thumbnail, saving adds the image and snapshot URLs, and full details add the placed
	 * plants.
	 */
	public static class ProjectDetails extends ProjectSaveDetails {
		public ProjectPlant plants[];
	}

	public static class ProjectSaveDetails extends Project {
		public String imageUrl;
		public String snapshotUrl;
	}

	public static class Project extends IdResponse {
		public String datetime;
		public String name;
		public String thumbImageUrl;
	}

	/**
	 * One placed plant in a project, with x/y position, zIndex stacking and scale, tied to a
	 * catalogue plant through plantId.
	 */
	public static class ProjectPlant extends IdResponse {
		public int plantId;
		public float x;
		public float y;
		public int zIndex;
		public float scale;
	}

	public static class PlantDetails extends Plant {
		public String climate;
		public String growthType;
		public String height;
		public String placement;
		public String spread;
		public String waterUse;

		public Product relatedProducts[];
	}

	public static class Plant extends IdResponse {
		public String botanicName;
		public String commonName;
		public String description;
		public String imageUrl;
	}

	public static class Product extends IdResponse {
		public String name;
		public String description;
		public String imageUrl;
	}

	public static class VirtualPlant extends IdResponse {
		public float scale;
		public String name;
		public String imageUrl;
		public String thumbImageUrl;
	}

	/**
	 * Common shape for anything on the shopping list. Each create factory copies display fields
	 * from one source type, records that source in type and keeps the source object in the
	 * matching original field, leaving the other three original fields null.
	 */
	public static class ShoppingListItem extends IdResponse {

		public static ShoppingListItem create(Product product) {
			ShoppingListItem item = new ShoppingListItem();
			item.id = product.id;
			item.name = product.name;
			item.description = product.description;
			item.imageUrl = product.imageUrl;
			item.type = Type.Product_Selveto;
			item.originalSelvetoProduct = product;
			return item;
		}
		public static ShoppingListItem create(ProductDetails product) {
			ShoppingListItem item = new ShoppingListItem();
			item.id = product.id;
			item.name = product.name;
			item.description = product.description;
			item.imageUrl = product.image_url;
			item.variety = product.variety;
			item.type = Type.Product_RedAnt;
			item.originalRedAntProduct = product;
			return item;
		}
		public static ShoppingListItem create(SeedDetails seed) {
			ShoppingListItem item = new ShoppingListItem();
			item.id = seed.id;
			item.name = seed.name;
			item.description = seed.description;
			item.imageUrl = seed.image_url;
			item.variety = seed.variety;
			item.type = Type.Seed;
			item.originalSeedDetails = seed;
			return item;
		}
		/**
		 * Plant names map differently here: commonName becomes name, and botanicName is stored as
		 * variety.
		 */
		public static ShoppingListItem create(PlantDetails plant) {
			ShoppingListItem item = new ShoppingListItem();
			item.id = plant.id;
			item.name = plant.commonName;
			item.description = plant.description;
			item.imageUrl = plant.imageUrl;
			item.variety = plant.botanicName;
			item.type = Type.Plant;
			item.originalPlantDetails = plant;
			return item;
		}

		public String name;
		public String variety;
		public String description;
		public String imageUrl;
		public Type type;

		public SeedDetails originalSeedDetails;
		public PlantDetails originalPlantDetails;
		public ProductDetails originalRedAntProduct;
		public Product originalSelvetoProduct;

		/**
		 * Equality uses only id and type. A RedAnt product and a Selveto product with the same id
		 * therefore stay distinct, while two items built from the same source are equal even if
		 * other fields differ.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof ShoppingListItem) {
				ShoppingListItem item = (ShoppingListItem) o;
				return id == item.id && type == item.type;
			}
			return false;
		}

		/**
		 * Consistent with equals. For example, id 7 with type Plant (ordinal 1) hashes to 31*7+1 =
		 * 218, and a null type counts as 0.
		 */
		@Override
		public int hashCode() {
			return 31 * id + (type == null ? 0 : type.ordinal());
		}

		/**
		 * Reordering these constants changes every hashCode value, since the ordinal feeds into
		 * it.
		 */
		public static enum Type {
			Seed,
			Plant,
			Product_RedAnt,
			Product_Selveto,
		}
	}

	/**
	 * Serves both as the reply of getUserInfo and as the request body of updateUserInfo and
	 * registerUser.
	 */
	public static class User extends Response {
		public String firstname;
		public String lastname;
		public String email;
		public String postcode;

		public String climate;

		public Options options;

		public static class Options extends Response {
			public boolean frostAndDroughtAlerts;
			public boolean toDoAlerts;
		}
	}

	public static class LoginResponse extends User {
		public String accessToken;
	}

	/**
	 * Registration reply: an access token plus a password field, without the rest of the User
	 * record.
	 */
	public static class RegistrationResponse extends Response {
		public String accessToken;
		public String password;
	}
}
