/*
 * Reads a Groovy build script as UTF-8 text, from a filesystem path or a TrueZIP TFile, parses it
 * into AST nodes and fills a new BuildModel that also records the source file. Three visitor
 * passes run over the same top-level nodes in a fixed order: configurations, then dependencies,
 * then properties. Each pass writes into that shared model. The configuration pass gets one extra
 * step once its walk is done.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.GroovyCodeVisitor;
import org.codehaus.groovy.ast.builder.AstBuilder;
import org.codehaus.groovy.control.CompilePhase;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.io.IOUtils;

public class GroovyBuildFileReader {

  public BuildModel read(final Path filePath) throws IOException {
    // The whole file is read into memory before parsing.
    byte[] encoded = Files.readAllBytes(filePath);
    String codeAsText = new String(encoded, StandardCharsets.UTF_8);
    return buildAstAndPopulateModel(filePath.toFile(), codeAsText);
  }

  public BuildModel read(final TFile file) throws IOException {
    // try-with-resources closes the stream even when parsing throws.
    try (InputStream fileInputStream = TFileUtils.openInputStream(file)) {
      String codeAsText = IOUtils.toString(fileInputStream, StandardCharsets.UTF_8);
      return buildAstAndPopulateModel(file, codeAsText);
    }
  }

  private BuildModel buildAstAndPopulateModel(final File buildFile, final String codeAsText) {
    BuildModel model = new BuildModel();
    model.setBuildFile(buildFile);

    final AstBuilder builder = new AstBuilder();
    // Parsing stops at the CONVERSION phase, before semantic analysis, so the script is turned
    // into a tree but never compiled or run.
    final List<ASTNode> astNodes = builder.buildFromString(CompilePhase.CONVERSION, codeAsText);

    collectConfigurations(model, astNodes);
    collectDependencies(model, astNodes);
    collectProperties(model, astNodes);
    return model;
  }

  private void collectConfigurations(final BuildModel model, final List<ASTNode> astNodes) {
    final ConfigurationVisitor configurationVisitor = new ConfigurationVisitor(model);
    walkTree(astNodes, configurationVisitor);
    // Runs after the whole node list has been visited, so it sees every node the walk reached.
    configurationVisitor.collectCompileScopeConfigurations();
  }

  private void collectProperties(final BuildModel model, final List<ASTNode> astNodes) {
    final PropertyVisitor propertyVisitor = new PropertyVisitor(model);
    walkTree(astNodes, propertyVisitor);
  }

  private void collectDependencies(final BuildModel model, final List<ASTNode> astNodes) {
    final DependencyVisitor dependenciesVisitor = new DependencyVisitor(model);
    walkTree(astNodes, dependenciesVisitor);
  }

  private void walkTree(final List<ASTNode> nodes, final GroovyCodeVisitor visitor) {
    for (ASTNode node : nodes) {
      if (node instanceof ClassNode) {
        // class declarations are skipped
        continue;
      }
      // Only non-class nodes, such as statement blocks, reach the visitor, and they do so in list
      // order.
      node.visit(visitor);
    }
  }
}
