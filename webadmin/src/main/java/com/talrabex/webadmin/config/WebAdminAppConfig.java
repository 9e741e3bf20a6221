/*
 * Application-level Spring setup. It loads administrator.properties, scans the
 * com.talrabex.webadmin package, declares the service beans, and configures how controller view
 * names become Tiles, bundle-defined or JSP views. It also sets up message lookup, the upload size
 * limit, a YAML ObjectMapper that reads role profiles from profiles.yml into two named maps, and
 * the string encryptor used for Hibernate. The static placeholder configurer must be in place so
 * that ${...} values here and in SecurityConfig resolve before those beans are built.
 */
package com.talrabex.webadmin.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.talrabex.webadmin.domain.RoleProperties;
import com.talrabex.webadmin.service.ApplicationConfigurationServiceImpl;
import com.talrabex.webadmin.service.CategoryCollectionMapServiceImpl;
import com.talrabex.webadmin.service.CategoryServiceImpl;
import com.talrabex.webadmin.service.CredentialCollectionMapServiceImpl;
import com.talrabex.webadmin.service.CredentialRoleServiceImpl;
import com.talrabex.webadmin.service.CredentialServiceImpl;
import com.talrabex.webadmin.service.ExtendedCollectionPropertiesServiceImpl;
import com.talrabex.webadmin.service.IpRangeServiceImpl;
import com.talrabex.webadmin.service.MediaCollectionServiceImpl;
import com.talrabex.webadmin.service.MediaGroupServiceImpl;
import com.talrabex.webadmin.service.PresentationServiceImpl;
import com.talrabex.webadmin.service.RolePermissionServiceImpl;
import com.talrabex.webadmin.service.SharedExtendedCollectionPropertiesServiceImpl;
import com.talrabex.webadmin.service.UserServiceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.hibernate5.encryptor.HibernatePBEStringEncryptor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.BeanNameViewResolver;
import org.springframework.web.servlet.view.ContentNegotiatingViewResolver;
import org.springframework.web.servlet.view.JstlView;
import org.springframework.web.servlet.view.ResourceBundleViewResolver;
import org.springframework.web.servlet.view.UrlBasedViewResolver;
import org.springframework.web.servlet.view.tiles3.TilesConfigurer;
import org.springframework.web.servlet.view.tiles3.TilesView;

@Configuration
@ComponentScan("com.talrabex.webadmin")
@PropertySource(value = {"classpath:administrator.properties"})
public class WebAdminAppConfig {

	// Declared static because it is a BeanFactoryPostProcessor. A static method lets Spring create
	// it before this configuration class, so @Value placeholders resolve instead of staying as
	// literal text. A placeholder with no default and no matching property fails startup.
	@Bean
    public static PropertySourcesPlaceholderConfigurer propertyConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Bean
    public UserServiceImpl userService() {
        return new UserServiceImpl();
    }

    @Bean
    public CredentialServiceImpl credentialService() { return new CredentialServiceImpl(); }

    @Bean
    public CredentialRoleServiceImpl credentialRoleService() {
        return new CredentialRoleServiceImpl();
    }

    @Bean
    public CredentialCollectionMapServiceImpl credentialCollectionMapService() {
        return new CredentialCollectionMapServiceImpl();
    }

    @Bean
    public MediaCollectionServiceImpl mediaCollectionService() {
        return new MediaCollectionServiceImpl();
    }
    
    @Bean
    public RolePermissionServiceImpl rolePermissionService() { return new RolePermissionServiceImpl(); }

    @Bean
    public ApplicationConfigurationServiceImpl applicationConfigurationService() { 
        return new ApplicationConfigurationServiceImpl(); 
    }
    
    @Bean
    public MediaGroupServiceImpl mediaGroupService() { 
        return new MediaGroupServiceImpl(); 
    }
    
    @Bean
    public PresentationServiceImpl presentationService() { 
        return new PresentationServiceImpl(); 
    }
    
    @Bean
    public IpRangeServiceImpl ipRangeService() {
        return new IpRangeServiceImpl();
    }
    
    @Bean
    public ExtendedCollectionPropertiesServiceImpl extendedCollectionPropertiesService() {
        return new ExtendedCollectionPropertiesServiceImpl();
    }
    
    @Bean
    public SharedExtendedCollectionPropertiesServiceImpl sharedExtendedCollectionPropertiesService() { 
        return new SharedExtendedCollectionPropertiesServiceImpl(); 
    }
    
    @Bean
    public CategoryServiceImpl categoryService() {
        return new CategoryServiceImpl();
    }
    
    @Bean
    public CategoryCollectionMapServiceImpl categoryCollectionMapService() {
        return new CategoryCollectionMapServiceImpl();
    }

	// Tiles reads its layout definitions from tiles-defs.xml under WEB-INF; the Tiles view
	// resolver below depends on them.
	@Bean
    public TilesConfigurer tilesConfigurer() {
        TilesConfigurer configurer = new TilesConfigurer();
        configurer.setDefinitions(new String[]{"/WEB-INF/tiles-defs.xml"});
        return configurer;
    }

    // Each resolver in this list is asked for a candidate view, in list order.
    // ContentNegotiatingViewResolver then chooses among the candidates by the requested media
    // type.
    @Bean
    public ViewResolver contentNegotiatingViewResolver() {

        ContentNegotiatingViewResolver cnvr = new ContentNegotiatingViewResolver();

        List<ViewResolver> resolvers = new ArrayList<ViewResolver>();

        // Resolves a view name that equals a bean name in the context, ahead of any template
        // lookup.
        resolvers.add(new BeanNameViewResolver());

        // Treats the view name as a Tiles definition name from tiles-defs.xml.
        UrlBasedViewResolver tilesResolver = new UrlBasedViewResolver();
        tilesResolver.setViewClass(TilesView.class);
        resolvers.add(tilesResolver);

        ResourceBundleViewResolver bundleResolver = new ResourceBundleViewResolver();
        // Looks up view names in a views.properties bundle on the classpath.
        bundleResolver.setBasename("views");
        resolvers.add(bundleResolver);

        // Maps a view name to a JSP path: for example, users/list becomes
        // /WEB-INF/views/users/list.jsp.
        UrlBasedViewResolver jspResolver = new UrlBasedViewResolver();
        jspResolver.setViewClass(JstlView.class);
        jspResolver.setPrefix("/WEB-INF/views/");
        jspResolver.setSuffix(".jsp");
        resolvers.add(jspResolver);

        cnvr.setViewResolvers(resolvers);

        return cnvr;

    }

    @Bean
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource ms = new ReloadableResourceBundleMessageSource();
        ms.setBasenames("classpath:messages");
        // Message files are checked for changes at most once a second, so edits take effect
        // without a restart.
        ms.setCacheSeconds(1);
        return ms;
    }

    // DispatcherServlet finds the multipart resolver only under this bean name. upload.maxSize is
    // in bytes and defaults to 99000000, about 99 MB; larger uploads are rejected.
    @Bean(name = "multipartResolver")
    public CommonsMultipartResolver multipartResolver(@Value("${upload.maxSize:99000000}") long maxSize) {
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver();
        multipartResolver.setMaxUploadSize(maxSize);
        return multipartResolver;
    }
    
    // Built on YAMLFactory, so this mapper parses YAML, and any bean injected with an ObjectMapper
    // gets this YAML one.
    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper(new YAMLFactory());
    }

    // Reads profiles.yml as a generic map, takes its profiles entry, and converts that entry's
    // default child into a map of keys to RoleProperties. A file shaped profiles: default:
    // someRole: {...} yields a one-entry map keyed someRole. A missing profiles key throws a
    // NullPointerException at startup, and a missing default entry converts to null.
    @Bean("defaultProfiles")
    public Map<String, RoleProperties> defaultProfiles(ObjectMapper objectMapper) throws IOException {

        ClassPathResource resource = new ClassPathResource("profiles.yml");
        Map<String, Object> root =
                objectMapper.readValue(
                        resource.getInputStream(),
                        new TypeReference<Map<String, Object>>() {});

        Map<String, Object> profiles = (Map<String, Object>) root.get("profiles");

        return objectMapper.convertValue(profiles.get("default"), new TypeReference<Map<String, RoleProperties>>() {});
    }

    // Same steps as defaultProfiles, but for the restricted entry. The file is read again rather
    // than shared with that method.
    @Bean("restrictedProfiles")
    public Map<String, RoleProperties> restrictedProfiles(ObjectMapper objectMapper) throws IOException {

        ClassPathResource resource = new ClassPathResource("profiles.yml");
        Map<String, Object> root =
                objectMapper.readValue(
                        resource.getInputStream(),
                        new TypeReference<Map<String, Object>>() {});

        Map<String, Object> profiles = (Map<String, Object>) root.get("profiles");

        return objectMapper.convertValue(profiles.get("restricted"), new TypeReference<Map<String, RoleProperties>>() {});
    }
    // Returns the plain PBE encryptor keyed by encryption.password, which has no default. The
    // Hibernate wrapper is not returned: setting its registered name adds it to jasypt's Hibernate
    // encryptor registry as configurationHibernateEncryptor, and entity mappings find it there by
    // that name.
    @Bean("hibernateStringEncryptor")
    public StandardPBEStringEncryptor hibernateStringEncryptor(@Value("${encryption.password}") String encryptionPassword) {
        StandardPBEStringEncryptor standardEncryptor = new StandardPBEStringEncryptor();
        standardEncryptor.setAlgorithm("PBEWithMD5AndDES");
        standardEncryptor.setPassword(encryptionPassword);
        HibernatePBEStringEncryptor hibernateEncryptor = new HibernatePBEStringEncryptor();
        hibernateEncryptor.setRegisteredName("configurationHibernateEncryptor");
        hibernateEncryptor.setEncryptor(standardEncryptor);
        return standardEncryptor;
    }

}
