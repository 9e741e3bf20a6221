/*
 * Spring Java configuration for the editor web application. It turns on MVC, class-based AspectJ
 * proxies and component scanning of the editor package, and pulls in SecurityConfig and
 * editor.properties. It also defines the beans that scanning does not create. The placeholder
 * configurer resolves ${uploader.requestKey} for the uploader security service. The message
 * converter list is replaced with a fixed order. Once the context has refreshed, the uploader
 * controller, when one exists, gets its postInitialize call.
 */
package com.selmevia.orion.editor.config;

import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.orion.editor.controllers.UploaderWebServiceController;
import com.selmevia.orion.editor.web.aop.UploaderTicketsAspect;
import com.selmevia.security.oauth.LunaOAuthProvider;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.JstlView;

/**
 * The editor's one context (root, and the DispatcherServlet's too): security, the scanned
 * controllers and services, the uploader ticket check around every annotated handler call (the
 * aspect's pointcut is RequestMappingHandlerAdapter's protected handleInternal, hence class-based
 * proxies), multipart requests, XML (JAXB) and JSON bodies, and JSP views.
 */
@Configuration
@EnableWebMvc
@EnableAspectJAutoProxy(proxyTargetClass = true)
@ComponentScan("com.selmevia.orion.editor")
@Import(SecurityConfig.class)
@PropertySource("classpath:editor.properties")
public class EditorConfig implements WebMvcConfigurer {

    /**
     * This converter is not defined in this class. Some other bean in the context must supply it,
     * or the context fails to start.
     */
    @Autowired
    private MarshallingHttpMessageConverter marshallingConverter;

    @Autowired
    private MappingJackson2HttpMessageConverter jsonConverter;

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertyConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Bean
    public UploaderTicketsAspect uploaderTicketsAspect() {
        return new UploaderTicketsAspect();
    }

    /**
     * A missing uploader.requestKey property fails placeholder resolution at startup. A value that
     * is not hex makes the constructor throw DecoderException, which also stops the context.
     */
    @Bean
    public UploaderSecurityService uploaderSecurityService(@Value("${uploader.requestKey}") String requestKey)
            throws DecoderException {
        return new UploaderSecurityService(requestKey);
    }

    @Bean
    public LunaOAuthProvider lunaOAuthProvider() {
        return new LunaOAuthProvider();
    }

    /**
     * DispatcherServlet looks up the multipart resolver by the bean name multipartResolver, which
     * this method name supplies.
     */
    @Bean
    public CommonsMultipartResolver multipartResolver() {
        return new CommonsMultipartResolver();
    }

    @Bean
    public InternalResourceViewResolver viewResolver() {
        // A view name such as signin resolves to /WEB-INF/views/signin.jsp.
        InternalResourceViewResolver resolver = new InternalResourceViewResolver("/WEB-INF/views/", ".jsp");
        resolver.setViewClass(JstlView.class);
        return resolver;
    }

    /**
     * Adding converters here replaces Spring MVC's defaults, so only these four are used, tried in
     * list order. Byte arrays and Strings are written as they are, and other types reach the XML
     * marshaller before JSON.
     */
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        converters.add(new ByteArrayHttpMessageConverter());
        // Strings are written as UTF-8 instead of the converter's ISO-8859-1 default.
        converters.add(new StringHttpMessageConverter(StandardCharsets.UTF_8));
        converters.add(marshallingConverter);
        converters.add(jsonConverter);
    }

    /** Batch restrictions whose release time passed while the editor was down are lifted at start. */
    @EventListener
    public void onStart(ContextRefreshedEvent event) {
        // The controller is looked up when the event fires instead of being injected. ifAvailable
        // skips the call when no such bean exists.
        ObjectProvider<UploaderWebServiceController> uploader = event.getApplicationContext()
                .getBeanProvider(UploaderWebServiceController.class);
        uploader.ifAvailable(UploaderWebServiceController::postInitialize);
    }
}
