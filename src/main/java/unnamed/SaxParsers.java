package unnamed;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Builds SAX parsers that do not load external entities or external DTDs.
 */
public final class SaxParsers
{
    private static SAXParserFactory factory;

    private SaxParsers()
    {
    }

    public static synchronized SAXParser createParser() throws ParserConfigurationException, SAXException
    {
        // Lazy setup; synchronized, so no thread gets a parser from a factory still being set up.
        if (factory == null)
            initFactory();
        return factory.newSAXParser();
    }

    private static void initFactory()
    {
        factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        disableFeature("http://xml.org/sax/features/external-general-entities");
        disableFeature("http://xml.org/sax/features/external-parameter-entities");
        disableFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd");
    }

    /**
     * Missing features are ignored so parsing still works on implementations that reject them.
     */
    private static void disableFeature(String name)
    {
        try
        {
            factory.setFeature(name, false);
        }
        catch (Exception e)
        {
            // feature not offered by this parser implementation
        }
    }
}
