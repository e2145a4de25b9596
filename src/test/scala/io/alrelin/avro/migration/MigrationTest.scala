/*
 * Tests the migration registry: it loads versioned Avro schema files from the test resources or
 * from a jar, and it checks a current schema for backward compatibility with every stored version.
 * Helpers build refined schema names and Schema values, run ZIO effects synchronously and take the
 * typed failure out of an Exit. The compatible and incompatible Order classes differ only in the
 * default for amount, and that default decides the outcome of the compatibility check.
 */
package io.alrelin.avro.migration

import com.sksamuel.avro4s.{Decoder as AvroDecoder, Encoder as AvroEncoder, SchemaFor}
import eu.timepit.refined.refineV
import io.alrelin.avro.migration.Migration.*
import io.alrelin.avro.migration.Schema.{SchemaName, SchemaNameConstraint}
import org.junit.Assert.*
import org.junit.Test
import zio.*

import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import java.util.concurrent.Executors
import java.util.zip.{ZipEntry, ZipOutputStream}

/**
 * The test expects this default to let the record read every stored version, while
 * incompatible.Order, which has no default, fails with READER_FIELD_MISSING_DEFAULT.
 */
object compatible:
  case class Order(id: String, amount: Int = 0)

object incompatible:
  case class Order(id: String, amount: Int)

class MigrationTest:

  /**
   * The .get throws when value breaks the name constraint, so only names known to pass are given
   * here.
   */
  private def name(value: String): SchemaName = SchemaName(refineV[SchemaNameConstraint](value).toOption.get)

  private def schema[T](value: String)(using AvroEncoder[T], AvroDecoder[T]): Schema[T] =
    Schema(name(value), summon[AvroEncoder[T]], summon[AvroDecoder[T]])

  private def run[E, A](effect: IO[E, A], runtime: Runtime[Any] = Runtime.default): Exit[E, A] =
    Unsafe.unsafe(implicit unsafe => runtime.unsafe.run(effect))

  /**
   * Takes the first typed failure from the cause, and throws if the Exit succeeded or ended with
   * no typed failure.
   */
  private def failure[E](exit: Exit[E, ?]): E = exit.causeOption.flatMap(_.failureOption).get

  private def versions(set: MigrationSet): List[Int] =
    migrationsFromMostRecentToOlder(set, schema[compatible.Order]("order")).map(_.version.value)

  private val registry = Path.of(getClass.getResource(s"/$MigrationPath").toURI)

  /** Loads with the given migration files only in a jar, through the context class loader. */
  private def loadFromJar(files: String*): Exit[Throwable, MigrationSet] =
    val jar = Files.createTempDirectory("migrations").resolve("migrations.jar")
    val out = ZipOutputStream(Files.newOutputStream(jar))
    // Writes the entries for migrations/ and MigrationPath before any file entries.
    for entry <- List("migrations/", MigrationPath) do out.putNextEntry(ZipEntry(entry))
    for file <- files do
      out.putNextEntry(ZipEntry(MigrationPath + file))
      // The entry keeps the case it was given, but the bytes come from the lower-cased name, so
      // Order_v1.avsc gets the content of order_v1.avsc.
      out.write(Files.readAllBytes(registry.resolve(file.toLowerCase))) // content of the test resource of that name
    out.close()
    // With a null parent, the jar is the only source this loader reads, and the test classpath is
    // left out.
    val loader = URLClassLoader(Array(jar.toUri.toURL), null)
    // Every pool thread gets the jar loader as its context class loader. The runtime below uses
    // this pool as its blocking executor, so blocking work inside load resolves resources through
    // the jar alone.
    val threads = Executors.newCachedThreadPool { task =>
      val thread = Thread(task)
      thread.setContextClassLoader(loader)
      thread
    }
    val runtime = Unsafe.unsafe(implicit unsafe =>
      Runtime.unsafe.fromLayer(Runtime.setBlockingExecutor(Executor.fromJavaExecutor(threads)))
    )
    // The pool is shut down whether load succeeds or fails.
    try run(load, runtime) finally threads.shutdown()

  @Test def loadsMigrationFilesNewestFirst(): Unit =
    val set = run(load).toEither.toTry.get
    assertEquals(Set(name("order")), set.keySet)
    assertEquals(List(2, 1), versions(set))

  @Test def loadsMigrationFilesFromAJar(): Unit =
    val set = loadFromJar("order_v1.avsc", "order_v2.avsc").toEither.toTry.get
    assertEquals(Set(name("order")), set.keySet)
    assertEquals(List(2, 1), versions(set))

  @Test def fileNameOutsideLowercaseAndUnderscoreFailsTheLoad(): Unit =
    val error = failure(loadFromJar("Order_v1.avsc"))
    // The failure message must quote the name constraint, which the capital O in Order_v1 breaks.
    assertTrue(error.getMessage, error.getMessage.contains("""matches("[a-z_]+")"""))

  @Test def checksBackwardCompatibilityWithEveryVersion(): Unit =
    val set = run(load).toEither.toTry.get
    assertTrue(run(checkCompatibility(set, schema[compatible.Order]("order"))).isSuccess)

    // Without a default for amount the check fails against the stored versions, and the diff must
    // name the missing default.
    val mismatch = failure(run(checkCompatibility(set, schema[incompatible.Order]("order"))))
    mismatch match
      case LastSchemaDontMatch(schemaName, _, diff) =>
        assertEquals(name("order"), schemaName)
        assertTrue(diff.mkString, diff.exists(_.contains("READER_FIELD_MISSING_DEFAULT")))
      case other => fail(s"unexpected $other")
    assertTrue(reportCompatibilityError(mismatch).contains("schema order"))

    // No file set exists under payment, so the failure carries that name and the Avro schema of
    // the current class, and both appear in the report.
    val notFound = failure(run(checkCompatibility(set, schema[compatible.Order]("payment"))))
    notFound match
      case CurrentSchemaNotFound(schemaName, avroSchema) =>
        assertEquals(name("payment"), schemaName)
        assertEquals(SchemaFor[compatible.Order].schema, avroSchema)
        val report = reportCompatibilityError(notFound)
        assertTrue(report.contains("payment") && report.contains(avroSchema.toString))
      case other => fail(s"unexpected $other")
