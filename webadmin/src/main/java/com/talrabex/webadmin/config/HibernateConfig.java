/*
 * Builds the webadmin persistence chain from properties: one DataSource from the jdbc.* keys, an
 * initializer that runs a classpath SQL script on it, and a Hibernate SessionFactory over the same
 * DataSource. All three beans share that single DataSource instance, so the script and Hibernate
 * always see the same database. Startup fails if any placeholder is missing, since each @Value has
 * no default.
 */
package com.talrabex.webadmin.config;

import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;

/**
 * The one SessionFactory over the webadmin entities (DBUtil looks it up by type); schema.sql runs
 * before it is built.
 */
@Configuration
public class HibernateConfig {

    @Bean
    public DataSource dataSource(@Value("${jdbc.driverClassName}") String driverClassName,
                                 @Value("${jdbc.url}") String url,
                                 @Value("${jdbc.username}") String username,
                                 @Value("${jdbc.password}") String password) {
        // DriverManagerDataSource opens a new physical connection on every getConnection call and
        // pools nothing.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url, username, password);
        // The driver class is loaded here, so a wrong jdbc.driverClassName fails at context
        // startup, not at the first query.
        dataSource.setDriverClassName(driverClassName);
        return dataSource;
    }

    @Bean
    public DataSourceInitializer schemaInitializer(DataSource dataSource) {
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        // The script runs on every startup against the same database and, by default, stops at the
        // first failing statement, aborting startup. Its statements must therefore succeed when
        // the tables already exist.
        initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource("schema.sql")));
        return initializer;
    }

    @Bean
    @DependsOn("schemaInitializer")
    public LocalSessionFactoryBean sessionFactory(DataSource dataSource,
                                                  @Value("${hibernate.dialect}") String dialect) {
        LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
        sessionFactory.setDataSource(dataSource);
        // Only entities in this package are mapped. A query on an entity kept elsewhere fails
        // because Hibernate does not know the entity.
        sessionFactory.setPackagesToScan("com.talrabex.webadmin.domain");
        Properties properties = new Properties();
        // Only the dialect is set, with no hbm2ddl setting, so Hibernate leaves the schema as the
        // script created it.
        properties.setProperty("hibernate.dialect", dialect);
        sessionFactory.setHibernateProperties(properties);
        return sessionFactory;
    }
}
