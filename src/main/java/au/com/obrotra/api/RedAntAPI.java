/*
 * Client for a gardening service. It defines the Gson reply shapes for seeds, retailers, problems,
 * products and questions, and has one method per endpoint that forwards to JsonAPI's get, authGet
 * or authPost. Each call is asynchronous and reports through the given ResponseHandler. Most calls
 * are unauthenticated GETs; fetching the user's own questions and creating a question send the
 * auth headers.
 */
package au.com.obrotra.api;

import android.location.Location;
import android.util.Base64;

import au.com.obrotra.BaseActivity;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class RedAntAPI extends JsonAPI {

	/**
	 * The "garden.api" system property can replace the default. The trailing slash matters,
	 * because suffixes are resolved relative to this URL.
	 */
	private static final String API_BASE = System.getProperty("garden.api", "https://www.garden-api.example/api/");

	public RedAntAPI(BaseActivity context, String deviceId, String accessToken) {
		super(context, deviceId, accessToken);
		try {
			// If the URL is malformed, baseUrl stays null.
			this.baseUrl = new URL(API_BASE);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}


	//region Garden
	public static class Product extends IdResponse {
		/**
		 * Gson maps fields by exact name, so snake_case fields such as image_url match the JSON
		 * keys directly.
		 */
		public String name;
		public String variety;
		public String description;
		public String image_url;
		public String category;
	}

	public static class Picks extends Response {
		public Product product;
		public Product seed;
	}

	/**
	 * Reply is a single object holding one product and one seed.
	 */
	public void getPicks(ResponseHandler<Picks> handler) {
		get("seeds/monthlyPicks", Picks.class, handler);
	}

	public static class SeedDetails extends Product {
		public String germination, maturity;
		public Product[] related_products;
		public PlantingInfo info;
		public PlantingTime plant_time;

		public static class PlantingInfo implements Serializable {
			public String sow_how;
			public String sow_depth;
			public String sow_care;
			public String sow_hint;
			public String plant_space;
			public String row_space;
			public String position;
			public String height;
		}

		public static class PlantingTime implements Serializable {
			public String temperate;
			public String subtropical;
			public String cool;
		}
	}

	/**
	 * The id becomes the last path segment, for example "seeds/12".
	 */
	public void getSeedDetails(int seedId, ResponseHandler<SeedDetails> handler) {
		get("seeds/"+seedId, SeedDetails.class, handler);
	}

	public void findSeeds(String keyword, ResponseHandler<Product[]> handler) {
		get("seeds/search", Product[].class, handler, "name", keyword);
	}

	/**
	 * Null filters are dropped, so only the given ones are sent; availableNow is always sent as
	 * "true" or "false".
	 */
	public void findSeeds(boolean availableNow, String climateType, String plantType, String gardenType, String need, ResponseHandler<Product[]> handler) {
		get("seeds", Product[].class, handler, "climate", climateType, "type", plantType, "placement", gardenType, "cuisine", need, "available_now", availableNow);
	}
	//endregion

	//region Stores
	public static class Retailer extends Response {
		/**
		 * distance is kept as whatever string the service sends.
		 */
		public String name, address, phone, distance;
		public double lat, lng;
	}

	public void findRetailers(String postcode, ResponseHandler<Retailer[]> handler) {
		get("retailers/search", Retailer[].class, handler, "postcode", postcode);
	}

	/**
	 * Double.toString formats the coordinates, so a latitude of -33.86 is sent as "-33.86".
	 */
	public void findRetailers(Location location, ResponseHandler<Retailer[]> handler) {
		get("retailers/search", Retailer[].class, handler, "lat", Double.toString(location.getLatitude()), "lng", Double.toString(location.getLongitude()));
	}
	//endregion

	//region Problems
	public static class ProblemCategories extends Response {
		/**
		 * The same problems grouped two ways, by problem type and by plant, each category holding
		 * its own problems.
		 */
		public Category[] types;
		public Category[] plants;

		public static class Category implements Serializable {
			public String name;
			public String imageUrl;
			public Problem[] problems;
		}
	}

	public static class Problem extends IdResponse {
		public String name;
		public String category;
		public String subcategory;
		public String plant_type;
		public String symptoms;
		public String description;
		/**
		 * Unlike Product's plain string, here the image is an object with three sizes.
		 */
		public ImageUrl image_url;

		public static class ImageUrl implements Serializable {
			public String small, medium, large;
		}
	}

	public static class ProblemDetails extends Problem {
		public Info[] info;
		public RelatedProducts[] related_products;

		public static class RelatedProducts implements Serializable {
			public Product[] products;
			public String plant_type;
		}
	}

	public static class Info implements Serializable {
		public String title;
		public String content;
	}

	public void getProblemCategories(ResponseHandler<ProblemCategories> handler) {
		get("problems", ProblemCategories.class, handler);
	}

	public void findProblems(String keyword, ResponseHandler<Problem[]> handler) {
		get("problems/search", Problem[].class, handler, "keyword", keyword);
	}

	public void browseProblems(String plantType, String problemType, ResponseHandler<Problem[]> handler) {
		get("problems", Problem[].class, handler, "plant_type", plantType, "problem_type", problemType);
	}

	public void getProblemDetails(int id, ResponseHandler<ProblemDetails> handler) {
		get("problems/" + id, ProblemDetails.class, handler);
	}

	public static class ProductDetails extends Product {
		public Info[] infos;
	}

	public void getProductDetails(int id, ResponseHandler<ProductDetails> handler) {
		get("products/" + id, ProductDetails.class, handler);
	}

	public void findProducts(String keyword, ResponseHandler<Problem[]> handler) {
		get("products", Problem[].class, handler, "name", keyword);
	}
	//endregion

	//region Questions
	public static class Question extends IdResponse {
		public Topic topic;
		public String title;
		public String image_url;
		public String answer;
		public String submitter;
	}

	public static class Topic extends IdResponse {
		public String name;
		public int questions_count;
		public int published_questions_count;

		@Override
		public String toString() {
			// Returns only the name, unlike the JSON produced by Response.toString.
			return name;
		}
	}

	public void getTopics(ResponseHandler<Topic[]> handler) {
		get("questions/topics", Topic[].class, handler);
	}

	/**
	 * A null page or keyword is dropped from the query.
	 */
	public void findQuestions(String keyword, Integer page, ResponseHandler<Question[]> handler) {
		get("questions", Question[].class, handler, "keyword", keyword, "page", page);
	}

	/**
	 * topic_id is an int and so is always sent; page is dropped when null.
	 */
	public void browseQuestions(int topic_id, Integer page, ResponseHandler<Question[]> handler) {
		get("questions", Question[].class, handler, "topic_id", topic_id, "page", page);
	}

	public void getMyQuestions(ResponseHandler<Question[]> handler) {
		// Sends the device id and access token headers, since the reply depends on who is asking.
		authGet("questions/mine", Question[].class, handler);
	}

	public static class Title extends Response {
		public String title;
	}

	public void createQuestion(int topic_id, String title, String description, byte[] image_bytes, ResponseHandler<Question[]> handler) {
		// Fields go in the JSON body. The image is sent as an unwrapped Base64 string, and a null
		// image or title is left out because toMap drops null values.
		authPost("questions", Question[].class, handler, "topic_id", topic_id, "title", title, "description", description, "image", image_bytes == null ? null : Base64.encodeToString(image_bytes, Base64.NO_WRAP));
	}
	//endregion
}
