/*
 * Calls the app's API classes directly, with no screen, against the test server. It checks
 * catalogue searches, a project's create, save, list and delete round trip, and how the image
 * downloader turns site paths into URLs. Each call goes through reply, which waits for the handler
 * and fails on any error.
 */
package au.com.obrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.api.SelvetoAPI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest
{
    /** Makes one call through the app's API class and gives back its reply once it has come. */
    @SuppressWarnings("unchecked")
    private static <T> T reply(Consumer<JsonAPI.ResponseHandler<T>> call)
    {
        // One array keeps the response and the error together, and its non-null value marks that
        // the handler has run.
        AtomicReference<Object[]> reply = new AtomicReference<>();
        call.accept((activity, response, error) -> reply.set(new Object[] {response, error}));
        AppTestSupport.waitFor(() -> reply.get() != null);
        // Any error from the call fails the test, so calls whose response is unused are still
        // checked.
        assertNull(reply.get()[1]);
        return (T) reply.get()[0];
    }

    @Test
    public void theCatalogueCallsNoScreenMakes()
    {
        HomeActivity home = AppTestSupport.startHome();
        RedAntAPI redant = home.getRedAntAPI();
        SelvetoAPI selveto = home.getSelvetoAPI();

        RedAntAPI.Picks picks = reply(h -> redant.getPicks(h));
        // The concatenation throws if picks.seed or picks.product is null, and that is what this
        // line checks.
        assertNotNull(picks.seed.name + picks.product.name);
        RedAntAPI.ProblemCategories categories = reply(h -> redant.getProblemCategories(h));
        assertEquals(3, categories.types.length);
        assertEquals(5, categories.plants.length);
        assertEquals(4, Arrays.stream(categories.types).filter(c -> c.name.equals("Insect Pest")).findFirst().get().problems.length);
        RedAntAPI.Problem[] products = reply(h -> redant.findProducts("spray", h));
        assertEquals(3, Arrays.stream(products).filter(p -> p.name.endsWith("Spray")).count());
        // With all three filters only one virtual plant, the Daffodil, is expected.
        SelvetoAPI.VirtualPlant[] plants = reply(h -> selveto.findVirtualPlants("CutFlowers", "Cool", "Part Shade", h));
        assertEquals("Daffodil", plants[0].name);
        assertEquals(1, plants.length);
        plants = reply(h -> selveto.findVirtualPlants("jasmine", h));
        assertEquals("Star Jasmine", plants[0].name);
    }

    @Test
    public void aProjectIsCreatedSavedListedAndDeleted()
    {
        AppTestSupport.signIn("Hazel");
        // signIn stored a token for a new account, so this user's project list starts empty and
        // projects[0] below is the project just made.
        SelvetoAPI selveto = AppTestSupport.startHome().getSelvetoAPI();
        byte[] image = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
        SelvetoAPI.ProjectDetails project = reply(h -> selveto.createProject("Front yard", image, h));
        SelvetoAPI.ProjectPlant plant = new SelvetoAPI.ProjectPlant();
        plant.plantId = 207;
        plant.x = 0.25f;
        // The save renames the project and sends one plant with plantId 207 at x 0.25, which the
        // details must give back.
        SelvetoAPI.ProjectSaveDetails saved = reply(h -> selveto.saveProject(project.id, "Front garden", image, new SelvetoAPI.ProjectPlant[] {plant}, h));
        assertNotNull(saved.snapshotUrl);

        SelvetoAPI.Project[] projects = reply(h -> selveto.getProjects(h));
        assertEquals("Front garden", projects[0].name);
        SelvetoAPI.ProjectDetails details = reply(h -> selveto.getProjectDetails(project.id, h));
        assertEquals(207, details.plants[0].plantId);
        assertEquals(0.25f, details.plants[0].x, 0);
        JsonAPI.Response done = reply(h -> selveto.deleteProjectPlant(details.plants[0].id, h));
        SelvetoAPI.ProjectDetails emptied = reply(h -> selveto.getProjectDetails(project.id, h));
        assertEquals(0, emptied.plants.length);
        done = reply(h -> selveto.deleteProject(project.id, h));
        projects = reply(h -> selveto.getProjects(h));
        assertEquals(0, projects.length);
    }

    @Test
    public void siteRelativeImagesLoadFromTheSite() throws Exception
    {
        List<String> fetched = new ArrayList<>();
        // getStreamFromNetwork is overridden to record each URI and return an empty stream, so
        // nothing is fetched.
        YatesImageDownloader downloader = new YatesImageDownloader(RuntimeEnvironment.getApplication())
        {
            @Override
            protected InputStream getStreamFromNetwork(String imageUri, Object extra)
            {
                fetched.add(imageUri);
                return new ByteArrayInputStream(new byte[0]);
            }
        };
        downloader.getStream("/images/seeds/basil-sweet.jpg", null);
        downloader.getStream("www.gardenco.example/images/plants/daffodil.jpg", null);
        assertEquals(Arrays.asList("http://www.gardenco.example/images/seeds/basil-sweet.jpg",
                "http://www.gardenco.example/images/plants/daffodil.jpg"), fetched);
    }
}
