package io.alrelin.avro.migration

import com.sksamuel.avro4s.{Decoder as AvroDecoder, Encoder as AvroEncoder, SchemaFor}
import eu.timepit.refined.refineV
import io.alrelin.avro.migration.Migration.*
import io.alrelin.avro.migration.Schema.{SchemaName, SchemaNameConstraint}
import org.junit.Assert.*
import org.junit.Test
import zio.*

object compatible:
  case class Order(id: String, amount: Int = 0)

object incompatible:
  case class Order(id: String, amount: Int)

class MigrationTest:

  private def name(value: String): SchemaName = SchemaName(refineV[SchemaNameConstraint](value).toOption.get)

  private def schema[T](value: String)(using AvroEncoder[T], AvroDecoder[T]): Schema[T] =
    Schema(name(value), summon[AvroEncoder[T]], summon[AvroDecoder[T]])

  private def run[E, A](effect: IO[E, A]): Exit[E, A] =
    Unsafe.unsafe(implicit unsafe => Runtime.default.unsafe.run(effect))

  private def failure[E](effect: IO[E, Unit]): E = run(effect).causeOption.flatMap(_.failureOption).get

  private def versions(set: MigrationSet): List[Int] =
    migrationsFromMostRecentToOlder(set, schema[compatible.Order]("order")).map(_.version.value)

  @Test def loadsMigrationFilesNewestFirst(): Unit =
    val set = run(load).toEither.toTry.get
    assertEquals(Set(name("order")), set.keySet)
    assertEquals(List(2, 1), versions(set))

  @Test def checksBackwardCompatibilityWithEveryVersion(): Unit =
    val set = run(load).toEither.toTry.get
    assertTrue(run(checkCompatibility(set, schema[compatible.Order]("order"))).isSuccess)

    val mismatch = failure(checkCompatibility(set, schema[incompatible.Order]("order")))
    mismatch match
      case LastSchemaDontMatch(schemaName, _, diff) =>
        assertEquals(name("order"), schemaName)
        assertTrue(diff.mkString, diff.exists(_.contains("READER_FIELD_MISSING_DEFAULT")))
      case other => fail(s"unexpected $other")
    assertTrue(reportCompatibilityError(mismatch).contains("schema order"))

    val notFound = failure(checkCompatibility(set, schema[compatible.Order]("payment")))
    notFound match
      case CurrentSchemaNotFound(schemaName, avroSchema) =>
        assertEquals(name("payment"), schemaName)
        assertEquals(SchemaFor[compatible.Order].schema, avroSchema)
        val report = reportCompatibilityError(notFound)
        assertTrue(report.contains("payment") && report.contains(avroSchema.toString))
      case other => fail(s"unexpected $other")
