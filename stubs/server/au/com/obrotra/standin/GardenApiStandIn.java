/*
 * Answers HTTP calls on the loopback address from a catalogue read from a JSON file at start and
 * from a map of lists that the calls fill in, and the ids of new items come from one counter
 * starting at 1000. Each request goes through serve, which is synchronized and stores the headers,
 * query and JSON body in fields before route picks a case from the method and the path, with
 * numeric segments turned into #. Helpers such as user, mine and myPlot throw Fail, which serve
 * turns into a status and an error object. A byte array reply goes out as JPEG and a String as
 * plain text. Signed-in calls match a token header against each stored user's access token.
 */
package au.com.obrotra.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A small working replacement for the garden app's web APIs, whose servers can't be had here: the calls of
 * RedAntAPI and SelvetoAPI, HomeActivity's version check (GET version) and GCMService's device registration
 * (POST devices, the api_url). It serves them all under /api/ on 127.0.0.1 at a free port (NanoHTTPD, which keeps
 * header names as written) and does the real work on a catalogue file (stubs/catalogue.json, or the file the system
 * property garden.catalogue names) and on what clients send: accounts, plots and their seeds, questions, projects,
 * notifications and device tokens. Errors are 400/500 with {"error":true,"message":...}, and 401 when not signed in.
 */
public class GardenApiStandIn {

	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private static final int PER_PAGE = 5;
	private static final double RADIUS_KM = 50;
	private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	private final JsonObject cat;
	/** What clients made, by kind: users, plots, seeds, questions, notifications, devices, projects, projectPlants. */
	private final Map<String, List<JsonObject>> state = new LinkedHashMap<>();
	private int nextId = 1000;
	private String newestVersion, versionUrl, versionMessage;

	// The request being served (serve is synchronized).
	private Map<String, String> headers, replyHeaders;
	private Map<String, List<String>> query;
	private JsonObject body;

	private final NanoHTTPD http = new NanoHTTPD("127.0.0.1", 0) {
		@Override
		public Response serve(IHTTPSession session) {
			return GardenApiStandIn.this.serve(session);
		}

		@Override
		protected boolean useGzipWhenAccepted(Response r) {
			return false;
		}
	};

	private GardenApiStandIn(JsonObject catalogue) {
		cat = catalogue;
		for (String kind : new String[] {"users", "plots", "seeds", "questions", "notifications", "devices", "projects", "projectPlants"})
			state.put(kind, new ArrayList<>());
		for (JsonObject q : cat("questions"))
			state("questions").add(q.deepCopy());
	}

	/** Starts on the catalogue the system property garden.catalogue names, by default stubs/catalogue.json. */
	public static GardenApiStandIn start() {
		return start(System.getProperty("garden.catalogue", "stubs/catalogue.json"));
	}

	public static GardenApiStandIn start(String cataloguePath) {
		try {
			GardenApiStandIn s = new GardenApiStandIn(JsonParser.parseString(Files.readString(Paths.get(cataloguePath))).getAsJsonObject());
			s.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getListeningPort() + "/api/";
	}

	public void stop() {
		http.stop();
	}

	/** The live list of one kind of what clients made (see state); catalogue questions are in "questions" too. */
	public List<JsonObject> state(String kind) {
		return state.get(kind);
	}

	/** Keeps a plot notification; the app reads its text at notifications/{id}. Returns the id. */
	public synchronized int addNotification(int plotId, String text) {
		int id = nextId++;
		state("notifications").add(o("id", id, "plotId", plotId, "text", text));
		return id;
	}

	/** The newest app version GET version knows, with the url and message of its answer (either may be null). */
	public synchronized void setNewestVersion(String version, String url, String message) {
		newestVersion = version;
		versionUrl = url;
		versionMessage = message;
	}

	private static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private synchronized NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession s) {
		int status = 200;
		Object reply;
		replyHeaders = new LinkedHashMap<>();
		try {
			headers = s.getHeaders();
			query = s.getParameters();
			byte[] buf = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			new DataInputStream(s.getInputStream()).readFully(buf);
			JsonElement json = buf.length == 0 ? null : JsonParser.parseString(new String(buf, StandardCharsets.UTF_8));
			body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
			reply = route(s.getMethod().name(), s.getUri());
		} catch (Fail f) {
			status = f.status;
			reply = o("error", true, "message", f.getMessage());
		} catch (JsonParseException e) {
			status = 400;
			reply = o("error", true, "message", "Malformed JSON");
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = o("error", true, "message", e.toString());
		}
		NanoHTTPD.Response r;
		if (reply instanceof byte[])
			r = NanoHTTPD.newFixedLengthResponse(Status.OK, "image/jpeg", new ByteArrayInputStream((byte[]) reply), ((byte[]) reply).length);
		else if (reply instanceof String)
			r = NanoHTTPD.newFixedLengthResponse(Status.lookup(status), "text/plain; charset=utf-8", (String) reply);
		else
			r = NanoHTTPD.newFixedLengthResponse(Status.lookup(status), "application/json; charset=utf-8", gson.toJson(reply));
		replyHeaders.forEach(r::addHeader);
		return r;
	}

	/** Dispatches on the method and the path after /api/, a number segment matched as # and read as id. */
	private Object route(String method, String uri) {
		if (!uri.startsWith("/api/"))
			throw new Fail(404, "No such path: " + uri);
		Matcher number = Pattern.compile("(?<=^|/)\\d{1,9}(?=/|$)").matcher(uri.substring(5).replaceAll("/+$", ""));
		int id = number.find() ? Integer.parseInt(number.group()) : 0;
		String key = method + " " + number.replaceAll("#");
		switch (key) {
			// RedAntAPI: garden, stores, problems, products, questions
			case "GET seeds/monthlyPicks": return picks();
			case "GET seeds": case "GET seeds/search": return findSeeds();
			case "GET seeds/#": return seedDetails(find(cat("seeds"), id, "Seed"));
			case "GET retailers/search": return findRetailers();
			case "GET problems": return q("plant_type") == null && q("problem_type") == null ? problemCategories()
					: map(cat("problems").stream().filter(p -> (q("plant_type") == null || has(strs(p, "plant_types"), q("plant_type")))
					&& (q("problem_type") == null || same(s(p, "problem_type"), q("problem_type")))), this::problem);
			case "GET problems/search": return map(cat("problems").stream().filter(p -> q("keyword") == null || contains(s(p, "name"), q("keyword"))
					|| contains(s(p, "symptoms"), q("keyword")) || contains(s(p, "description"), q("keyword"))), this::problem);
			case "GET problems/#": return problemDetails(find(cat("problems"), id, "Problem"));
			case "GET products": return map(cat("products").stream().filter(p -> q("name") == null || contains(s(p, "name"), q("name"))
					|| contains(s(p, "category"), q("name"))), p -> with(product(p), "image_url", sizes(s(p, "image_url"))));
			case "GET products/#": {
				JsonObject p = find(cat("products"), id, "Product");
				return with(product(p), "infos", p.has("infos") ? p.get("infos") : new JsonArray());
			}
			case "GET questions/topics": return map(cat("topics").stream(), this::topic);
			case "GET questions": return findQuestions();
			case "GET questions/mine": return map(mine("questions"), this::question);
			case "POST questions": return List.of(question(createQuestion()));
			// SelvetoAPI: plants, virtual plants, projects
			case "GET plants": return map(findPlants(), this::plant);
			case "GET plants/#": return plantDetails(find(cat("plants"), id, "Plant"));
			case "GET virtualPlants": return map(findPlants(), p -> o("id", p.get("id"), "scale", Math.min(1, height(p)[1] / 10), "name", s(p, "commonName"),
					"imageUrl", "/images/virtual/" + s(p, "id") + ".png", "thumbImageUrl", "/images/virtual/" + s(p, "id") + "-thumb.png"));
			case "GET projects": return map(mine("projects"), this::project);
			case "GET projects/#": return projectDetails(myProject(id));
			case "GET projects/#/photo": case "GET projects/#/snapshot": {
				String image = s(find(state("projects"), id, "Project"), uri.endsWith("photo") ? "photo" : "snapshot");
				if (image == null)
					throw new Fail(400, "No image");
				return Base64.getDecoder().decode(image);
			}
			case "POST projects": {
				JsonObject user = user();
				JsonObject p = o("id", nextId++, "userId", i(user, "id"), "name", required("name", "Please enter a project name"),
						"datetime", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")), "photo", s(body, "photo"));
				state("projects").add(p);
				return projectDetails(p);
			}
			case "PUT projects/#": return saveProject(myProject(id));
			case "DELETE projects/plants/#": {
				user();
				JsonObject pp = find(state("projectPlants"), id, "Project plant");
				myProject(i(pp, "projectId"));
				state("projectPlants").remove(pp);
				return ok();
			}
			case "DELETE projects/#": {
				JsonObject p = myProject(id);
				state("projects").remove(p);
				state("projectPlants").removeIf(pp -> i(pp, "projectId") == i(p, "id"));
				return ok();
			}
			// SelvetoAPI: plots and their seeds
			case "GET plots": return map(mine("plots"), this::plot);
			case "POST plots": {
				JsonObject p = o("id", nextId++, "userId", i(user(), "id"), "name", required("name", "Please enter a plot name"));
				state("plots").add(p);
				return pick(p, "id", "name");
			}
			case "PUT plots/#": {
				JsonObject p = myPlot(id);
				p.addProperty("name", required("name", "Please enter a plot name"));
				return ok();
			}
			case "DELETE plots/#": {
				JsonObject p = myPlot(id);
				state("plots").remove(p);
				state("seeds").removeIf(us -> i(us, "plotId") == i(p, "id"));
				state("notifications").removeIf(n -> i(n, "plotId") == i(p, "id"));
				return pick(p, "id", "name");
			}
			case "GET plots/#": {
				JsonObject p = myPlot(id);
				return with(plot(p), "seeds", map(seedsOf(p), this::userSeed));
			}
			case "GET plots/#/products": {
				Set<Integer> related = new LinkedHashSet<>();
				seedsOf(myPlot(id)).filter(us -> us.has("seedId"))
						.forEach(us -> related.addAll(ints(find(cat("seeds"), i(us, "seedId"), "Seed"), "related")));
				return map(products(new ArrayList<>(related)), this::selvetoProduct);
			}
			case "POST plots/seeds": {
				JsonObject us = o("id", nextId++);
				state("seeds").add(editSeed(us, true));
				return userSeed(us);
			}
			case "PUT plots/seeds/#": return userSeed(editSeed(mySeed(id), false));
			case "DELETE plots/seeds/#": {
				state("seeds").remove(mySeed(id));
				return ok();
			}
			case "GET notifications/#": {
				Set<Integer> plots = mine("plots").map(p -> i(p, "id")).collect(Collectors.toSet());
				JsonObject n = state("notifications").stream().filter(x -> i(x, "id") == id).findFirst().orElse(null);
				if (n == null || !plots.contains(i(n, "plotId")))
					throw new Fail(400, "Notification not found");
				return s(n, "text");
			}
			// SelvetoAPI: accounts
			case "GET me": return headers.containsKey("yatesapp-email") ? login() : account(user());
			case "PUT users": case "PUT me": return updateUser(user());
			case "POST users": return register();
			// HomeActivity's version check and GCMService's device registration
			case "GET version": return version();
			case "POST devices": {
				String device = headers.get("yatesapp-device-id"), token = s(body, "token");
				if (device == null || token == null)
					throw new Fail(400, "A device id header and a token are needed");
				state("devices").removeIf(d -> device.equals(s(d, "deviceId")));
				state("devices").add(o("deviceId", device, "token", token));
				return ok();
			}
			default: throw new Fail(404, "No such call: " + key);
		}
	}

	//region Seeds, products and problems

	private List<JsonObject> findSeeds() {
		String name = q("name"), climate = q("climate"), type = q("type"), placement = q("placement"), cuisine = q("cuisine");
		boolean now = "true".equals(q("available_now"));
		int month = LocalDate.now().getMonthValue();
		return map(cat("seeds").stream().filter(x -> (name == null || contains(s(x, "name"), name) || contains(s(x, "variety"), name))
				&& (type == null || same(s(x, "type"), type)) && (placement == null || has(strs(x, "placement"), placement))
				&& (cuisine == null || same(s(x, "cuisine"), cuisine)) && (climate == null || !sowing(x, climate).isEmpty())
				&& (!now || (climate == null ? List.of("Cool", "Temperate", "Sub-Tropical") : List.of(climate)).stream()
						.anyMatch(c -> sowing(x, c).contains(month)))), this::product);
	}

	/** A seed's sowing times in a climate as the catalogue writes them ("Aug-Dec, Feb"), climates matched loosely. */
	private static String sowingText(JsonObject seed, String climate) {
		JsonObject sow = seed.getAsJsonObject("sow");
		return sow.keySet().stream().filter(k -> same(k, climate)).findFirst().map(k -> s(sow, k)).orElse("Not suited");
	}

	/** The months (1-12) a seed is sown in a climate. */
	private static List<Integer> sowing(JsonObject seed, String climate) {
		List<Integer> months = new ArrayList<>();
		List<String> names = List.of(MONTHS);
		for (String range : sowingText(seed, climate).replace("All year", "Jan-Dec").split(",\\s*")) {
			String[] ends = range.split("-");
			int m = names.indexOf(ends[0]) + 1, end = names.indexOf(ends[ends.length - 1]) + 1;
			if (m > 0)
				months.add(m);
			while (m > 0 && m != end)
				months.add(m = m % 12 + 1);
		}
		return months;
	}

	private JsonObject seedDetails(JsonObject x) {
		JsonObject r = product(x);
		r.addProperty("germination", i(x, "germination_days") + " days");
		r.addProperty("maturity", Math.round(i(x, "maturity_days") / 7.0) + " weeks");
		r.add("related_products", gson.toJsonTree(map(products(ints(x, "related")), this::product)));
		r.add("info", x.get("info"));
		r.add("plant_time", o("cool", sowingText(x, "Cool"), "temperate", sowingText(x, "Temperate"), "subtropical", sowingText(x, "Sub-Tropical")));
		return r;
	}

	/** This month's picks: a seed sown now in a temperate climate, and a product for it. */
	private JsonObject picks() {
		int month = LocalDate.now().getMonthValue();
		List<JsonObject> now = cat("seeds").stream().filter(x -> sowing(x, "Temperate").contains(month)).collect(Collectors.toList());
		JsonObject seed = now.isEmpty() ? cat("seeds").get(month % cat("seeds").size()) : now.get(month % now.size());
		List<Integer> related = ints(seed, "related");
		JsonObject product = related.isEmpty() ? cat("products").get(month % cat("products").size()) : find(cat("products"), related.get(0), "Product");
		return o("seed", product(seed), "product", product(product));
	}

	/** RedAntAPI.Product's shape, for seeds and products alike. */
	private JsonObject product(JsonObject x) {
		return pick(x, "id", "name", "variety", "description", "image_url", "category");
	}

	private Stream<JsonObject> products(List<Integer> ids) {
		return ids.stream().map(id -> find(cat("products"), id, "Product"));
	}

	/** SelvetoAPI.Product's shape. */
	private JsonObject selvetoProduct(JsonObject x) {
		return with(pick(x, "id", "name", "description"), "imageUrl", s(x, "image_url"));
	}

	/** An image's small, medium and large versions, which sit in folders of those names beside it. */
	private static JsonObject sizes(String url) {
		return url == null ? null : o("small", url.replaceFirst("([^/]*)$", "small/$1"), "medium", url.replaceFirst("([^/]*)$", "medium/$1"),
				"large", url.replaceFirst("([^/]*)$", "large/$1"));
	}

	private JsonObject problem(JsonObject x) {
		return with(pick(x, "id", "name", "subcategory", "symptoms", "description"), o("category", s(x, "problem_type"),
				"plant_type", String.join(", ", strs(x, "plant_types")), "image_url", sizes(s(x, "image_url"))));
	}

	private JsonObject problemDetails(JsonObject x) {
		JsonArray related = new JsonArray();
		JsonObject groups = x.getAsJsonObject("related");
		for (String plantType : groups.keySet())
			related.add(o("plant_type", plantType, "products", map(products(ints(groups, plantType)), this::product)));
		return with(with(problem(x), "info", x.get("info")), "related_products", related);
	}

	/** The problem types and plant types, each with its problems. */
	private JsonObject problemCategories() {
		Map<String, List<JsonObject>> types = new LinkedHashMap<>(), plants = new LinkedHashMap<>();
		for (JsonObject p : cat("problems")) {
			types.computeIfAbsent(s(p, "problem_type"), k -> new ArrayList<>()).add(problem(p));
			for (String plantType : strs(p, "plant_types"))
				plants.computeIfAbsent(plantType, k -> new ArrayList<>()).add(problem(p));
		}
		Function<Map<String, List<JsonObject>>, List<JsonObject>> categories = m -> map(m.entrySet().stream(), e -> o("name", e.getKey(),
				"imageUrl", "/images/problems/categories/" + norm(e.getKey()) + ".png", "problems", e.getValue()));
		return o("types", categories.apply(types), "plants", categories.apply(plants));
	}

	private List<JsonObject> findRetailers() {
		double lat, lng;
		String postcode = q("postcode");
		if (postcode != null) {
			if (postcode.isBlank())
				throw new Fail(400, "Please enter a postcode");
			JsonArray at = cat.getAsJsonObject("postcodes").getAsJsonArray(postcode.trim());
			if (at == null)
				return List.of();
			lat = at.get(0).getAsDouble();
			lng = at.get(1).getAsDouble();
		} else {
			if (q("lat") == null || q("lng") == null)
				throw new Fail(400, "Please give a postcode or a location");
			lat = number(q("lat"));
			lng = number(q("lng"));
		}
		return cat("retailers").stream().map(r -> with(r.deepCopy(), "km", km(lat, lng, d(r, "lat"), d(r, "lng"))))
				.filter(r -> d(r, "km") <= RADIUS_KM).sorted((a, b) -> Double.compare(d(a, "km"), d(b, "km")))
				.map(r -> with(pick(r, "name", "address", "phone", "lat", "lng"), "distance", String.format(Locale.ROOT, "%.1f km", d(r, "km"))))
				.collect(Collectors.toList());
	}

	/** Haversine distance in km. */
	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}
	//endregion

	//region Questions

	private JsonObject topic(JsonObject t) {
		List<JsonObject> all = state("questions").stream().filter(q -> i(q, "topic_id") == i(t, "id")).collect(Collectors.toList());
		return o("id", t.get("id"), "name", s(t, "name"), "questions_count", all.size(),
				"published_questions_count", all.stream().filter(q -> q.has("answer")).count());
	}

	private JsonObject question(JsonObject q) {
		return with(pick(q, "id", "title", "image_url", "answer", "submitter"), "topic", topic(find(cat("topics"), i(q, "topic_id"), "Topic")));
	}

	/** Answered questions by keyword and/or topic, a page at a time, with the paging headers. */
	private List<JsonObject> findQuestions() {
		String keyword = q("keyword");
		Integer topicId = q("topic_id") == null ? null : (int) number(q("topic_id"));
		int page = q("page") == null ? 1 : (int) number(q("page"));
		if (page < 1)
			throw new Fail(400, "Pages start at 1");
		List<JsonObject> found = state("questions").stream().filter(q -> q.has("answer") && (topicId == null || i(q, "topic_id") == topicId)
				&& (keyword == null || contains(s(q, "title"), keyword) || contains(s(q, "answer"), keyword))).collect(Collectors.toList());
		int total = found.size();
		replyHeaders.put("Total-Pages", String.valueOf((total + PER_PAGE - 1) / PER_PAGE));
		replyHeaders.put("Total-Entries", String.valueOf(total));
		replyHeaders.put("Per-Page", String.valueOf(PER_PAGE));
		replyHeaders.put("Current-Page", String.valueOf(page));
		return map(found.subList(Math.min(total, (page - 1) * PER_PAGE), Math.min(total, page * PER_PAGE)).stream(), this::question);
	}

	/** Keeps the question unanswered (so unpublished), with its image as sent (Base64). */
	private JsonObject createQuestion() {
		JsonObject user = user();
		find(cat("topics"), i(body, "topic_id"), "Topic");
		JsonObject q = o("id", nextId++, "topic_id", i(body, "topic_id"), "title", required("title", "Please enter your question"),
				"description", s(body, "description"), "image", s(body, "image"), "submitter", s(user, "firstname"), "userId", i(user, "id"));
		state("questions").add(q);
		return q;
	}
	//endregion

	//region Plants and projects

	private Stream<JsonObject> findPlants() {
		String keywords = q("keywords"), use = q("plantUse"), climate = q("climate"), placement = q("placement"), growthType = q("growthType"),
				water = q("waterUsage");
		double min = q("minHeight") == null ? 0 : heightRange(q("minHeight"))[0];
		double max = q("maxHeight") == null ? Double.MAX_VALUE : heightRange(q("maxHeight"))[1];
		return cat("plants").stream().filter(p -> (keywords == null || contains(s(p, "commonName"), keywords) || contains(s(p, "botanicName"), keywords))
				&& (use == null || has(strs(p, "uses"), use)) && (climate == null || has(strs(p, "climate"), climate))
				&& (placement == null || has(strs(p, "placement"), placement)) && (growthType == null || same(s(p, "growthType"), growthType))
				&& (water == null || same(s(p, "water"), water)) && height(p)[1] >= min && height(p)[1] <= max);
	}

	/** A height filter's range in metres: "0-0.5m", "4-10m", "50m or taller". */
	private static double[] heightRange(String value) {
		Matcher m = Pattern.compile("([\\d.]+)(?:-([\\d.]+))?m").matcher(value);
		if (!m.find())
			throw new Fail(400, "Unknown height: " + value);
		double low = Double.parseDouble(m.group(1));
		return new double[] {low, m.group(2) != null ? Double.parseDouble(m.group(2)) : value.contains("taller") ? Double.MAX_VALUE : low};
	}

	private static double[] height(JsonObject plant) {
		JsonArray h = plant.getAsJsonArray("height");
		return new double[] {h.get(0).getAsDouble(), h.get(1).getAsDouble()};
	}

	private JsonObject plant(JsonObject p) {
		return pick(p, "id", "botanicName", "commonName", "description", "imageUrl");
	}

	private JsonObject plantDetails(JsonObject p) {
		JsonArray h = p.getAsJsonArray("height");
		return with(plant(p), o("climate", String.join(", ", strs(p, "climate")), "growthType", s(p, "growthType"),
				"height", h.get(0).getAsString() + "-" + h.get(1).getAsString() + " m", "placement", String.join(", ", strs(p, "placement")),
				"spread", s(p, "spread"), "waterUse", s(p, "water"), "relatedProducts", map(products(ints(p, "related")), this::selvetoProduct)));
	}

	private JsonObject myProject(int id) {
		return mine("projects").filter(p -> i(p, "id") == id).findFirst().orElseThrow(() -> new Fail(400, "Project not found"));
	}

	private JsonObject project(JsonObject p) {
		return with(pick(p, "id", "datetime", "name"), "thumbImageUrl", p.has("snapshot") ? imageUrl(p, "snapshot") : imageUrl(p, "photo"));
	}

	private String imageUrl(JsonObject project, String image) {
		return project.has(image) ? baseUrl() + "projects/" + s(project, "id") + "/" + image : null;
	}

	private JsonObject projectSave(JsonObject p) {
		return with(project(p), o("imageUrl", imageUrl(p, "photo"), "snapshotUrl", imageUrl(p, "snapshot")));
	}

	private JsonObject projectDetails(JsonObject p) {
		return with(projectSave(p), "plants", map(state("projectPlants").stream().filter(pp -> i(pp, "projectId") == i(p, "id")),
				pp -> pick(pp, "id", "plantId", "x", "y", "zIndex", "scale")));
	}

	/** Renames, sets the snapshot, and adds or moves the plants sent (a plant the project doesn't hold yet gets an id). */
	private JsonObject saveProject(JsonObject p) {
		if (s(body, "name") != null)
			p.addProperty("name", s(body, "name"));
		if (s(body, "snapshot") != null)
			p.addProperty("snapshot", s(body, "snapshot"));
		if (body.has("plants")) {
			for (JsonElement e : body.getAsJsonArray("plants")) {
				JsonObject sent = e.getAsJsonObject();
				find(cat("plants"), i(sent, "plantId"), "Plant");
				JsonObject pp = state("projectPlants").stream().filter(x -> i(x, "id") == i(sent, "id") && i(x, "projectId") == i(p, "id"))
						.findFirst().orElse(null);
				if (pp == null)
					state("projectPlants").add(pp = o("id", nextId++, "projectId", p.get("id")));
				for (String k : new String[] {"plantId", "x", "y", "zIndex", "scale"})
					pp.add(k, sent.has(k) ? sent.get(k) : gson.toJsonTree(0));
			}
		}
		return projectSave(p);
	}
	//endregion

	//region Plots

	/** The signed-in user's items of a kind. */
	private Stream<JsonObject> mine(String kind) {
		int userId = i(user(), "id");
		return state(kind).stream().filter(x -> i(x, "userId") == userId);
	}

	private JsonObject myPlot(int id) {
		return mine("plots").filter(p -> i(p, "id") == id).findFirst().orElseThrow(() -> new Fail(400, "Plot not found"));
	}

	private JsonObject mySeed(int id) {
		user();
		JsonObject us = find(state("seeds"), id, "Seed");
		myPlot(i(us, "plotId"));
		return us;
	}

	private Stream<JsonObject> seedsOf(JsonObject plot) {
		return state("seeds").stream().filter(us -> i(us, "plotId") == i(plot, "id"));
	}

	/** A plot's images are its seeds' images; planted counts its seeds in the ground. */
	private JsonObject plot(JsonObject p) {
		List<JsonObject> seeds = map(seedsOf(p), this::userSeed);
		return o("id", p.get("id"), "name", s(p, "name"), "planted", seeds.stream().filter(us -> !s(us, "status").matches("planned|unplanted")).count(),
				"images", seeds.stream().map(us -> s(us, "imageUrl")).filter(u -> u != null).collect(Collectors.toList()));
	}

	/** Sets a user seed from the body: plotId, then seedId (a catalogue seed) or name (a seed made by name), and plantedDate. */
	private JsonObject editSeed(JsonObject us, boolean creating) {
		if (creating || body.has("plotId"))
			us.addProperty("plotId", i(myPlot(i(body, "plotId")), "id"));
		if (body.has("seedId")) {
			JsonObject seed = find(cat("seeds"), i(body, "seedId"), "Seed");
			us.addProperty("seedId", i(seed, "id"));
			us.addProperty("name", s(seed, "name"));
		} else if (creating || body.has("name")) {
			us.remove("seedId");
			us.addProperty("name", required("name", "Please enter a seed name"));
		}
		String date = s(body, "plantedDate");
		try {
			LocalDate.parse(date == null ? "2000-01-01" : date);
		} catch (DateTimeParseException e) {
			throw new Fail(400, "Invalid planting date: " + date);
		}
		us.remove("plantedDate");
		if (date != null)
			us.addProperty("plantedDate", date);
		return us;
	}

	/**
	 * A user seed as the app reads it. With no planting date it is planned; dated in the future, unplanted; otherwise
	 * planting until its days to germination have passed, then seedling until its days to maturity, then harvesting.
	 * A seed made by name has no catalogue data: planting once dated, with no days counted.
	 */
	private JsonObject userSeed(JsonObject us) {
		JsonObject seed = us.has("seedId") ? find(cat("seeds"), i(us, "seedId"), "Seed") : null;
		String date = s(us, "plantedDate");
		long days = date == null ? 0 : ChronoUnit.DAYS.between(LocalDate.parse(date), LocalDate.now());
		int germination = seed == null ? 0 : i(seed, "germination_days"), maturity = seed == null ? 0 : i(seed, "maturity_days");
		String status = date == null ? "planned" : days < 0 ? "unplanted" : seed == null || days < germination ? "planting"
				: days < maturity ? "seedling" : "harvesting";
		return o("id", us.get("id"), "name", s(us, "name"), "seedId", us.get("seedId"), "plotId", us.get("plotId"), "status", status,
				"daysUntilGermination", date == null ? 0 : Math.max(0, germination - days), "daysUntilMaturity", date == null ? 0 : Math.max(0, maturity - days),
				"description", seed == null ? null : s(seed, "description"), "imageUrl", seed == null ? null : s(seed, "image_url"),
				"plantedDate", date, "isFlower", seed != null && same(s(seed, "type"), "flower"));
	}
	//endregion

	//region Accounts and version

	private JsonObject user() {
		String token = headers.get("yatesapp-accesstoken");
		return state("users").stream().filter(u -> token != null && token.equals(s(u, "accessToken"))).findFirst()
				.orElseThrow(() -> new Fail(401, "You need to sign in to continue"));
	}

	private static JsonObject account(JsonObject u) {
		return pick(u, "firstname", "lastname", "email", "postcode", "climate", "options");
	}

	/** Signs in with the email and password headers; the new token ends any session elsewhere. */
	private JsonObject login() {
		JsonObject u = state("users").stream().filter(x -> s(x, "email").equalsIgnoreCase(headers.get("yatesapp-email"))
				&& s(x, "password").equals(headers.get("yatesapp-password"))).findFirst()
				.orElseThrow(() -> new Fail(400, "Email or password not recognised"));
		u.addProperty("accessToken", UUID.randomUUID().toString());
		if (headers.containsKey("yatesapp-device-id"))
			u.addProperty("deviceId", headers.get("yatesapp-device-id"));
		return with(account(u), "accessToken", s(u, "accessToken"));
	}

	/** Makes the account and its password, and signs it in. */
	private JsonObject register() {
		JsonObject u = o("id", nextId++, "password", UUID.randomUUID().toString().substring(0, 8), "accessToken", UUID.randomUUID().toString(),
				"options", o("frostAndDroughtAlerts", false, "toDoAlerts", false));
		updateUser(u);
		if (s(u, "email") == null)
			throw new Fail(400, "Please enter a valid email address");
		state("users").add(u);
		return o("accessToken", s(u, "accessToken"), "password", s(u, "password"));
	}

	private JsonObject updateUser(JsonObject u) {
		String email = s(body, "email");
		if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Fail(400, "Please enter a valid email address");
		if (email != null && state("users").stream().anyMatch(x -> x != u && email.equalsIgnoreCase(s(x, "email"))))
			throw new Fail(400, "An account with this email address already exists");
		for (String k : new String[] {"firstname", "lastname", "email", "postcode", "climate"})
			if (s(body, k) != null)
				u.addProperty(k, s(body, k));
		JsonObject options = body.has("options") && body.get("options").isJsonObject() ? body.getAsJsonObject("options") : new JsonObject();
		for (String k : new String[] {"frostAndDroughtAlerts", "toDoAlerts"})
			if (options.has(k))
				u.getAsJsonObject("options").addProperty(k, options.get(k).getAsBoolean());
		return ok();
	}

	/** Compares the app version in the User-Agent (its first dotted number) with the newest known. */
	private JsonObject version() {
		Matcher m = Pattern.compile("\\d+(\\.\\d+)*").matcher(headers.getOrDefault("user-agent", ""));
		if (!m.find())
			throw new Fail(400, "No app version in the User-Agent");
		boolean newer = false;
		if (newestVersion != null) {
			String[] a = newestVersion.split("\\."), b = m.group().split("\\.");
			for (int k = 0, c = 0; k < Math.max(a.length, b.length) && c == 0; k++) {
				c = Integer.compare(k < a.length ? Integer.parseInt(a[k]) : 0, k < b.length ? Integer.parseInt(b[k]) : 0);
				newer = c > 0;
			}
		}
		return o("hasNewVersion", newer, "message", newer ? versionMessage : null, "url", newer ? versionUrl : null);
	}
	//endregion

	//region JSON helpers

	/** A JSON object from key/value pairs, leaving out null values. */
	private static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int k = 0; k < kv.length; k += 2)
			if (kv[k + 1] != null)
				j.add((String) kv[k], kv[k + 1] instanceof JsonElement ? (JsonElement) kv[k + 1] : gson.toJsonTree(kv[k + 1]));
		return j;
	}

	/** A copy of some of an object's members. */
	private static JsonObject pick(JsonObject j, String... keys) {
		JsonObject r = new JsonObject();
		for (String k : keys)
			if (j.has(k))
				r.add(k, j.get(k));
		return r;
	}

	private static JsonObject with(JsonObject j, String key, Object value) {
		return with(j, o(key, value));
	}

	private static JsonObject with(JsonObject j, JsonObject more) {
		more.entrySet().forEach(e -> j.add(e.getKey(), e.getValue()));
		return j;
	}

	private static JsonObject ok() {
		return o("error", false);
	}

	private static <T> List<JsonObject> map(Stream<T> items, Function<T, JsonObject> f) {
		return items.map(f).collect(Collectors.toList());
	}

	private List<JsonObject> cat(String kind) {
		List<JsonObject> l = new ArrayList<>();
		cat.getAsJsonArray(kind).forEach(e -> l.add(e.getAsJsonObject()));
		return l;
	}

	private static JsonObject find(List<JsonObject> items, int id, String what) {
		return items.stream().filter(x -> i(x, "id") == id).findFirst().orElseThrow(() -> new Fail(400, what + " not found"));
	}

	private static String s(JsonObject j, String key) {
		JsonElement e = j.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static int i(JsonObject j, String key) {
		String v = s(j, key);
		return v == null ? 0 : (int) number(v);
	}

	private static double d(JsonObject j, String key) {
		return j.get(key).getAsDouble();
	}

	private static List<String> strs(JsonObject j, String key) {
		List<String> l = new ArrayList<>();
		if (j.has(key))
			j.getAsJsonArray(key).forEach(e -> l.add(e.getAsString()));
		return l;
	}

	private static List<Integer> ints(JsonObject j, String key) {
		return strs(j, key).stream().map(Integer::valueOf).collect(Collectors.toList());
	}

	private static double number(String v) {
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException | NullPointerException e) {
			throw new Fail(400, "Not a number: " + v);
		}
	}

	private String q(String key) {
		List<String> v = query.get(key);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	private String required(String key, String message) {
		String v = s(body, key);
		if (v == null || v.isBlank())
			throw new Fail(400, message);
		return v.trim();
	}

	/** Filter values match loosely: case, spaces and punctuation aside ("CutFlowers" is "Cut Flowers"). */
	private static String norm(String v) {
		return v == null ? "" : v.toLowerCase().replaceAll("[^a-z0-9]", "");
	}

	private static boolean same(String a, String b) {
		return a != null && norm(a).equals(norm(b));
	}

	private static boolean has(List<String> values, String value) {
		return values.stream().anyMatch(v -> same(v, value));
	}

	private static boolean contains(String text, String part) {
		return text != null && text.toLowerCase().contains(part.toLowerCase());
	}
	//endregion
}
