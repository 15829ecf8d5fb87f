/*
 * Checks the runtime sculpt probe in two ways and stops at the first broken rule by throwing
 * AssertionError. First it reads the probe's Java source as UTF-8 text and proves wiring rules by
 * substring presence, substring absence, occurrence counts and the ordering of indexOf positions.
 * Then it reaches the probe's private nested types through reflection and runs them against fixed
 * inputs whose right answers are known. Last, it feeds the detached mass-proof parser temporary
 * NDJSON captures, one valid and many changed in a single detail each, and requires every changed
 * one to be rejected. It prints an OK line only after every check has passed.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static checks and is run as a standalone program; the private constructor keeps it
 * from being instantiated.
 */
public final class SurfaceSculptRuntimeProbeSelfTest {
	private SurfaceSculptRuntimeProbeSelfTest() {
	}

	/**
	 * Runs the text checks and the behaviour checks, then the inline detached-fixture rules, then
	 * the parser cases. Each check throws at once, so a failing run reports only its first broken
	 * rule.
	 */
	public static void main(String[] args) throws Exception {
		// With no argument the source root is resolved against the working directory, so a run
		// without arguments must start from the module directory that holds src/main/java.
		Path sourceRoot = args.length == 0 ? Path.of("src/main/java") : Path.of(args[0]);
		Path probeSource = sourceRoot.resolve("net/mcreator/vrrwtreesandlandscape/client/instancing/debug/SurfaceSculptRuntimeProbe.java");
		String sourceText = Files.readString(probeSource, StandardCharsets.UTF_8);
		// The verifiers that take sourceText only inspect text; the ones without arguments load
		// the probe's classes and call their code.
		verifyDeterministicSculptContracts(sourceText);
		verifySculptCarrierAbiContract(sourceText);
		verifyPickaxeDirtSmokeContract(sourceText);
		verifyMutationAckRules();
		verifyStationarySculptFixture();
		verifySkillSnapshotIsolation();
		verifyComparableWireHash();
		verifyStraightDrillContract();
		verifyTranslatedFixtureAimBits();
		verifySculptFpsGoalBoundary();
		verifyIsoSolidNodeCount();
		// Plain substring tests pass or fail on exact spelling, so renaming a local variable or
		// reflowing a call in the probe breaks these checks even when its behaviour is unchanged.
		require(sourceText.contains("CompletableFuture.supplyAsync("), "diagnostic file parsing is not asynchronous");
		require(sourceText.contains("witnessEntityId = witnessClass.getMethod(\"entityId\")")
						&& sourceText.contains("entityId.equals(body.uuid())"),
				"render witness does not prove the exact client debris UUID");
		require(sourceText.contains("diagnosticAwaitLastExport.invoke(null, 0L)"),
				"diagnostic completion is not polled non-blockingly");
		// All three fragments must appear, which ties the 400-tick constant to a comparison of the
		// elapsed ticks since detachedDiagnosticFinishTick.
		require(sourceText.contains("DETACHED_DIAGNOSTIC_TIMEOUT_TICKS = 400")
						&& sourceText.contains("tick - detachedDiagnosticFinishTick")
						&& sourceText.contains(">= DETACHED_DIAGNOSTIC_TIMEOUT_TICKS"),
				"detached asynchronous diagnostic has no bounded timeout");
		// These are negative checks: a 5,000 or 2,000 argument to the await call would be a
		// blocking wait, so its mere presence fails the run.
		require(!sourceText.contains("diagnosticAwaitLastExport.invoke(null, 5_000L)")
						&& !sourceText.contains("diagnosticAwaitLastExport.invoke(null, 2_000L)"),
				"client probe still performs a blocking diagnostic await");
		// Support must come from the exact OBB query, and the checks reject the two weaker body
		// flags outright rather than only requiring the new one.
		require(sourceText.contains("detachedAabbDownwardSamples >= 2")
						&& sourceText.contains("boolean settled = body != null && body.exactObbSupport()")
						&& sourceText.contains("hasExactVolumetricObbSupport = debrisClass.getMethod(")
						&& !sourceText.contains("body.collisionFree()")
						&& !sourceText.contains("body.supportedBelow()"),
				"fall/settlement proof does not use the exact OBB support authority");
		require(sourceText.contains("DETACHED_LANDING_PAD_RADIUS = 3")
						&& sourceText.contains("DETACHED_LANDING_PAD_DROP = 8")
						&& sourceText.contains("landingPadPositions(source)")
						&& sourceText.contains("detachedScaffold(source)")
						&& sourceText.contains("result.size() != 16")
						&& sourceText.contains("landedOnControlledPad")
						&& sourceText.contains("body.restsOnLandingPad(")
						&& sourceText.contains("snapshotOriginalBlocks(world, mutated)")
						&& sourceText.contains("restoreDetachedFixture(world, current)")
						&& sourceText.contains("original.state(), Block.UPDATE_ALL"),
				"deterministic landing pad or exact fixture restoration is incomplete");
		// Ordering check: each search starts at the previous match, so the positions can only
		// grow. The chained comparisons fail if any search returns -1, and the start of the next
		// method bounds the span so that the matches must fall inside one method body.
		int occupiedSetup = sourceText.indexOf("private static void scheduleDetachedOccupiedPlaceSetup(");
		int occupiedItem = sourceText.indexOf(
				"player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIRT));", occupiedSetup);
		int occupiedAttempt = sourceText.indexOf("issueDetachedOccupiedPlacementOnServer(", occupiedItem);
		int occupiedSetupEnd = sourceText.indexOf(
				"private static void scheduleDetachedPositivePlacement(", occupiedAttempt);
		require(occupiedSetup >= 0 && occupiedItem > occupiedSetup
						&& occupiedAttempt > occupiedItem && occupiedSetupEnd > occupiedAttempt,
				"occupied setup and negative server useItemOn are no longer atomic");
		require(sourceText.contains("entity.blocksBuilding")
						&& sourceText.contains("sourcePlacementObstructed")
						&& sourceText.contains("entity.level().isUnobstructed(")
						&& sourceText.contains("detachedSourcePlacementBlockedSeen")
						&& sourceText.contains("issueDetachedOccupiedPlacementOnServer(")
						&& sourceText.contains("detachedOccupiedPlacementObserved")
						&& sourceText.contains("detachedOccupiedPlacementAirSnapshots >= 2")
						&& sourceText.contains("snapshot.serverTick() > detachedOccupiedPlacementIssuedTick")
						&& sourceText.contains("snapshot.serverTick() > detachedOccupiedPlacementLastAirSnapshotTick")
						&& sourceText.contains("player.gameMode.useItemOn(")
						&& sourceText.contains("result != InteractionResult.FAIL")
						&& sourceText.contains("liveBody.blocksBuilding()")
						&& sourceText.contains("liveBody.sourcePlacementObstructed()")
						&& sourceText.contains("validOccupiedPlacementWitness()")
						&& sourceText.contains("private static volatile boolean detachedOccupiedPlacementSetupRequested;")
						&& sourceText.contains("blockedWhileOccupied=true")
						&& sourceText.contains("placedAfterExit=true"),
				"occupied-source denial or post-exit placement parity proof is incomplete");
		require(sourceText.contains("witness.sawMeshDrawAfter(")
						&& sourceText.contains("witness.meshStateMatches(")
						&& sourceText.contains("detachedAimTarget"),
				"fresh client mesh/camera proof is incomplete");
		// Worked geometry: the support block is south of the source, and Vec3.atCenterOf gives its
		// centre at +0.5 on each axis. Adding -0.5 on z lands on the support's north face, the
		// face shared with the source, which matches the NORTH click direction.
		require(sourceText.contains("BlockPos placementSupport = source.south();")
						&& sourceText.contains("Direction.NORTH, support, false")
						&& sourceText.contains("Vec3.atCenterOf(support).add(0.0, 0.0, -0.5)")
						&& sourceText.contains("issueDetachedPositivePlacementOnServer("),
				"in-fall server-authoritative BlockItem placement route is missing");
		// Same monotone indexOf chain as the occupied check, with the server.execute lambda added,
		// so that giving the Dirt item and making the placement call happen in one server task
		// before the cleanup method begins.
		int positiveSchedule = sourceText.indexOf("private static void scheduleDetachedPositivePlacement(");
		int positiveServerTask = sourceText.indexOf("server.execute(() -> {", positiveSchedule);
		int positiveItem = sourceText.indexOf(
				"player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIRT));", positiveServerTask);
		int positiveAttempt = sourceText.indexOf("issueDetachedPositivePlacementOnServer(", positiveItem);
		int positiveScheduleEnd = sourceText.indexOf("private static void scheduleDetachedCleanup(", positiveAttempt);
		// The final absence check bans a client-side useItemOn call, so placement can only travel
		// the server path.
		require(positiveSchedule >= 0 && positiveServerTask > positiveSchedule
						&& positiveItem > positiveServerTask && positiveAttempt > positiveItem
						&& positiveScheduleEnd > positiveAttempt
						&& sourceText.contains("record PositivePlacementWitness(")
						&& sourceText.contains("private static volatile PositivePlacementWitness detachedPlacementWitness;")
						&& sourceText.contains("validPositivePlacementWitness()")
						&& sourceText.contains("detachedPlacementDirtSnapshots >= 2")
						&& sourceText.contains("snapshot.sourceDirt() && clientSnapshot.sourceDirt()")
						&& sourceText.contains("snapshot.serverTick() > detachedPlacementIssuedTick")
						&& sourceText.contains("sameServerPayload(liveBody)")
						&& sourceText.contains("liveBody.exactCollision()")
						&& sourceText.contains("liveBody.blocksBuilding()")
						&& sourceText.contains("sourceDirtAfter")
						&& !sourceText.contains("minecraft.gameMode.useItemOn("),
				"positive placement is not one race-free server transaction with stable Dirt proof");
		// These fragments together require a baseline stage, then a carrier stage, then sync, mesh
		// and render idleness, and an aim that stayed stable for at least one tick before the
		// prepared aim is used.
		require(sourceText.contains("detachedBaselineSetupComplete")
						&& sourceText.contains("scheduleDetachedCarrierInstall(minecraft)")
						&& sourceText.contains("hasExpectedDetachedBaseline(")
						&& sourceText.contains("hasExpectedDetachedCarrier(")
						&& sourceText.contains("DetachedBridge.inspectDetachedNeck(")
						&& sourceText.contains("Bridge.clientSculptSyncIdle()")
						&& sourceText.contains("Bridge.meshRevisionSnapshot(")
						&& sourceText.contains("mesh.locallyIdle()")
						&& sourceText.contains("minecraft.levelRenderer.hasRenderedAllSections()")
						&& sourceText.contains("detachedPreparedAimStableTick")
						&& sourceText.contains("tick <= detachedPreparedAimStableTick"),
				"two-stage baseline/carrier synchronization or stable aim barrier is incomplete");
		require(sourceText.contains("snapshot.sourceBlockEntityAbsent()")
						&& sourceText.contains("clientSnapshot.sourceBlockEntityAbsent()")
						&& sourceText.contains("advanceDetachedPostCutDrain(")
						&& sourceText.contains("advanceDetachedPlacementDrain(")
						&& sourceText.contains("detachedPlacementDrainQuietTicks")
						&& sourceText.contains("SCULPT_DRAIN_QUIET_TICKS"),
				"post-cut/post-placement BE or sync/mesh/render quiet proof is incomplete");
		// The restore plan must be stored in detachedArena before the first setBlock, and the
		// partial-restore call must follow that write. A failure during setup therefore always has
		// a snapshot to restore from.
		int detachedSetup = sourceText.indexOf("private static void scheduleDetachedSetup(");
		int originalSnapshotPublished = sourceText.indexOf("detachedArena = prepared;", detachedSetup);
		int firstDetachedWrite = sourceText.indexOf("world.setBlock(", originalSnapshotPublished);
		int partialRestore = sourceText.indexOf("restoreDetachedFixture(preparedWorld, prepared);", firstDetachedWrite);
		require(detachedSetup >= 0 && originalSnapshotPublished > detachedSetup
						&& firstDetachedWrite > originalSnapshotPublished
						&& partialRestore > firstDetachedWrite,
				"partial detached setup can mutate the world before publishing its restore plan");
		// The mass constants must agree: 8,128 initial minus 561 removed leaves the 7,567 detached
		// mass. The long constant and the hit bits are matched literally and not derived here.
		require(sourceText.contains("EXPECTED_FIXTURE_INITIAL_MASS = 8_128")
						&& sourceText.contains("EXPECTED_FIXTURE_REMOVED_MASS = 561")
						&& sourceText.contains("EXPECTED_FIXTURE_DETACHED_MASS = 7_567")
						&& sourceText.contains("EXPECTED_FIXTURE_HIT_Z = 0.3874998f")
						&& sourceText.contains("EXPECTED_FIXTURE_REVISION = 1L")
						&& sourceText.contains("-4_932_647_038_258_746_956L")
						&& sourceText.contains("face != Direction.SOUTH")
						&& sourceText.contains("source.getX() + (double) EXPECTED_FIXTURE_HIT_X")
						&& sourceText.contains("source.getZ() + (double) EXPECTED_FIXTURE_HIT_Z"),
				"detached fixture identity is not fixed exactly");
		// Requires a zero-dispatch guard before the single trySculptOnce and a later check that
		// exactly one dispatch and one correlation happened, with the raw z bits of hit and normal
		// compared on the wire.
		require(sourceText.contains("detachedDispatches == 0")
						&& sourceText.contains("Bridge.trySculptOnce(true)")
						&& sourceText.contains("detachedDispatches != 1")
						&& sourceText.contains("detachedDiagnosticCorrelations.size() != 1")
						&& sourceText.contains("matchesDetachedFixtureWire(")
						&& sourceText.contains("wire.relativeHitZRawBits()")
						&& sourceText.contains("wire.normalZRawBits()")
						&& !sourceText.contains("detachedFirstPress"),
				"detached neck is not constrained to one exact SOUTH wire dispatch");
		// The cleanup checks require that the retained body is woken and shown as awake, exactly
		// colliding and visible on both server and client, before the block snapshot is compared
		// with the client level.
		require(sourceText.contains("matchesOriginalBlocks(minecraft.level, current.originalBlocks())")
						&& sourceText.contains("wakeRetainedDetachedBody(world, current, true)")
						&& sourceText.contains("DetachedBridge.wakeVolumetric(target)")
						&& sourceText.contains("scheduleDetachedCleanupWakeVerification(")
						&& sourceText.contains("isRetainedServerAwakePhysicalBody(body)")
						&& sourceText.contains("isRetainedClientAwakePhysicalBody(retainedBody)")
						&& sourceText.contains("sameServerPayload(body)")
						&& sourceText.contains("samePayloadIdentity(body)")
						&& sourceText.contains("body.exactCollision()")
						&& sourceText.contains("body.blocksBuilding()")
						&& sourceText.contains("!body.suspended()")
						&& sourceText.contains("!body.sleeping()")
						&& sourceText.contains("!body.invisible()")
						&& sourceText.contains("body.boundsCenteredOnEntity(")
						&& sourceText.contains("detachedCleanupBodyAwake = true"),
				"detached cleanup does not restore every block after waking the retained body");
		require(sourceText.contains("postCutExteriorIntact")
						&& sourceText.contains("hasExpectedDetachedExterior(world, current, true)")
						&& sourceText.contains("detachedPostCutExteriorServerSeen")
						&& sourceText.contains("detachedPostCutExteriorClientSeen"),
				"post-cut server/client scaffold, provenance and air-halo proof is missing");
		require(sourceText.contains("payloadClass.getMethod(\"densityCopy\")")
						&& sourceText.contains("volumeClass.getField(\"ISO_DENSITY\")")
						&& sourceText.contains("body.solidNodeCount()")
						&& sourceText.contains("expectedDetachedNodeCount()"),
				"detached payload is not bound to the expected ISO-solid node count");
		require(sourceText.contains("WAIT_DETACHED_SCREENSHOT")
						&& sourceText.contains("screenshotName(\"detached-proof\")")
						&& sourceText.contains("private static volatile boolean screenshotComplete")
						&& sourceText.contains("private static volatile boolean screenshotSucceeded")
						&& sourceText.contains("private static volatile String screenshotFailure"),
				"detached screenshot artifact or callback publication is incomplete");
		// The diagnostic chain must end at stage 4 with no critical or other drops, and the wire
		// send sequence must still equal the expected one when checked later.
		require(sourceText.contains("wire.sendSequence() == expectedSendSequence")
						&& sourceText.contains("detachedWireSequenceStillExact(")
						&& sourceText.contains("latest.sendSequence() ==")
						&& sourceText.contains("\"client_target\".equals(category)")
						&& sourceText.contains("\"packet_send\".equals(phase)")
						&& sourceText.contains("\"ray_accepted\".equals(phase)")
						&& sourceText.contains("\"mutation_changed\".equals(phase)")
						&& sourceText.contains("chainStage != 4")
						&& sourceText.contains("droppedCritical != 0L")
						&& sourceText.contains("droppedOther != 0L")
						&& sourceText.contains("unexpected extra Source+SHOVEL excavation correlation"),
				"single detached dispatch/four-stage diagnostic chain is not proven end-to-end");
		// Absence checks: neither state name may come back into the probe's phase enum or text.
		require(!sourceText.contains("WAIT_DETACHED_PLACE_SETUP")
						&& !sourceText.contains("WAIT_DETACHED_PLACE"),
				"obsolete post-sleep placement state machine returned");
		// Nested classes are reached through the binary name with '$', since DetachedBridge is
		// private and cannot be named from here at compile time.
		Class<?> bridge = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$DetachedBridge");
		// The parser signature must match exactly: two capture paths, session, source position,
		// initial mass and the set of expected correlation ids.
		Method parse = bridge.getDeclaredMethod("readMassProof",
				Path.class, Path.class, long.class, BlockPos.class, int.class, Set.class);
		parse.setAccessible(true);
		// Fixed sample values. Only their agreement with the capture matters, since writeCapture
		// embeds the same source, session and correlation that are then passed to the parser.
		BlockPos source = new BlockPos(17, 91, -23);
		long session = 41L;
		long correlation = 7L;
		int initialMass = 8_128;
		// The happy-path capture carries 19 bulk drops with zero critical and other drops. The
		// parser must report the bulk count without treating it as a failure.
		Path valid = writeCapture(source, session, correlation,
				"SHOVEL", source, initialMass, 561, 0L, 0L, 19L);
		// The same temporary file is passed as both capture arguments. The finally block deletes
		// it even when a check throws.
		try {
			Object result = parse.invoke(null, valid, valid, session, source, initialMass,
					Set.of(correlation));
			require(number(result, "removedMassUnits") == 561L,
					"exact removed mass was not parsed");
			require(number(result, "droppedCritical") == 0L && number(result, "droppedOther") == 0L,
					"critical drop fields were not parsed");
			require(number(result, "droppedBulk") == 19L,
					"bulk drops should remain observable without invalidating mass proof");
			require(number(result, "correlationsSeen") == 1L,
					"exact correlation count was not preserved");
		} finally {
			Files.deleteIfExists(valid);
		}
		// Each rejection case builds a capture that is valid in every way but one: here the
		// excavation kind is PICKAXE instead of SHOVEL.
		expectRejected(parse, source, session, correlation, initialMass, initialMass,
				"PICKAXE", source, Set.of(correlation), "non-shovel excavation accepted");
		// Only the event owner moves one block east; the metadata source stays put, so the parser
		// must compare event positions against the session source.
		expectRejected(parse, source, session, correlation, initialMass, initialMass,
				"SHOVEL", source.east(), Set.of(correlation), "foreign source excavation accepted");
		// The expected set names correlation 8 as well, but the capture only holds correlation 7,
		// so every expected correlation must be found.
		expectRejected(parse, source, session, correlation, initialMass, initialMass,
				"SHOVEL", source, Set.of(correlation, correlation + 1L),
				"missing relevant correlation accepted");
		// The metadata says 8,129 while the caller expects 8,128, an off-by-one difference the
		// parser must not accept.
		expectRejected(parse, source, session, correlation, initialMass + 1, initialMass,
				"SHOVEL", source, Set.of(correlation), "foreign initial-mass metadata accepted");
		// The excavation event's phase and its changed flag are checked separately, and a zero or
		// negative removed count is rejected even when every other field agrees.
		expectRejectedEvent(parse, source, session, correlation, initialMass,
				"authoritative_no_change", true, 561,
				"non-changed excavation phase accepted");
		expectRejectedEvent(parse, source, session, correlation, initialMass,
				"changed", false, 561,
				"changed=false excavation accepted");
		expectRejectedEvent(parse, source, session, correlation, initialMass,
				"changed", true, 0,
				"zero removed mass accepted");
		expectRejectedEvent(parse, source, session, correlation, initialMass,
				"changed", true, -1,
				"negative removed mass accepted");
		// A second Source+SHOVEL excavation under another correlation must be rejected.
		expectRejectedExtraSourceEvent(parse, source, session, correlation, initialMass);
		// Text edits change one token in an otherwise valid capture. Replacing a phase turns the
		// required stage name into another stage name, so the chain is incomplete.
		expectRejectedEdit(parse, source, session, correlation, initialMass,
				"\"phase\":\"ray_accepted\"", "\"phase\":\"ray_rejected\"",
				"ray_rejected chain accepted");
		expectRejectedEdit(parse, source, session, correlation, initialMass,
				"\"phase\":\"mutation_changed\"", "\"phase\":\"mutation_no_change\"",
				"mutation_no_change chain accepted");
		// The excavation change must reconcile with the mutation's removed count.
		expectRejectedEdit(parse, source, session, correlation, initialMass,
				"snow=false;removed=561", "snow=false;removed=560",
				"excavation/mutation mass mismatch accepted");
		expectRejectedEdit(parse, source, session, correlation, initialMass,
				"\"phase\":\"ray_accepted\"", "\"phase\":\"ignored\"",
				"missing ray_accepted stage accepted");
		// The fixture aim's text appears in both the packet_send hit and the ray_accepted hit, and
		// String.replace changes every occurrence, so both events move to the origin.
		expectRejectedEdit(parse, source, session, correlation, initialMass,
				SurfaceSculptRuntimeProbe.exactFixtureAim(source).toString(), "(0.0, 0.0, 0.0)",
				"foreign fixture hit accepted");
		// The owner and kind alone do not bind the exact removal request to this fixture's brush.
		expectRejectedEdit(parse, source, session, correlation, initialMass,
				"radius=0.37852782", "radius=1.0",
				"foreign fixture radius accepted");
		// Depth appears only in the excavation details and strength only in the mutation line, so
		// each of these edits breaks exactly one event.
		expectRejectedEdit(parse, source, session, correlation, initialMass,
				"depth=0.27810001", "depth=1.0",
				"foreign fixture depth accepted");
		expectRejectedEdit(parse, source, session, correlation, initialMass,
				"strength=0.27810001", "strength=1.0",
				"foreign fixture strength accepted");
		// The session_end reason and the exportFailure field are both compared, so a capture from
		// an aborted or failed export cannot pass.
		expectRejectedEdit(parse, source, session, correlation, initialMass,
				"\"reason\":\"runtime_detached_settled\"", "\"reason\":\"runtime_detached_abort\"",
				"foreign diagnostic stop reason accepted");
		expectRejectedEdit(parse, source, session, correlation, initialMass,
				"\"exportFailure\":null", "\"exportFailure\":\"failed\"",
				"diagnostic export failure accepted");
		// These captures change only the session_end drop counters: one critical drop or one other
		// drop must invalidate the proof, unlike the bulk drops counted earlier.
		Path droppedCritical = writeCapture(source, session, correlation,
				"SHOVEL", source, initialMass, 561, 1L, 0L, 0L);
		expectRejectedCapture(parse, droppedCritical, source, session, correlation, initialMass,
				"critical diagnostic drop accepted");
		Path droppedOther = writeCapture(source, session, correlation,
				"SHOVEL", source, initialMass, 561, 0L, 1L, 0L);
		expectRejectedCapture(parse, droppedOther, source, session, correlation, initialMass,
				"other diagnostic drop accepted");
		// Reached only when no require or rejection helper has thrown.
		System.out.println("SurfaceSculptRuntimeProbeSelfTest OK");
	}

	/**
	 * Cuts the text between the Bridge class header and the next nested class so that matches
	 * elsewhere in the probe cannot satisfy these checks. Both markers must exist and appear in
	 * that order.
	 */
	private static void verifySculptCarrierAbiContract(String sourceText) {
		int bridgeStart = sourceText.indexOf("private static final class Bridge {");
		int bridgeEnd = sourceText.indexOf("private static final class DrillDiagnosticBridge", bridgeStart);
		require(bridgeStart >= 0 && bridgeEnd > bridgeStart, "OBJAnim runtime bridge boundaries are missing");
		String bridge = sourceText.substring(bridgeStart, bridgeEnd);
		// Snapshot stage recognizes the carrier interface without being limited to one carrier name.
		require(bridge.contains("com.bastegk.objanim.common.sculpt.SculptVolumeOwner")
						&& bridge.contains(
						"getSculptVolume = volumeOwnerClass.getMethod(\"getSculptVolume\")")
						&& bridge.contains("volumeOwnerClass.isInstance(blockEntity)"),
				"runtime probe does not accept every OBJAnim SculptVolumeOwner carrier");
		require(!bridge.contains("com.bastegk.objanim.common.sculpt.ShovelSculptedBlockEntity"),
				"runtime probe still restricts volume snapshots to shovel carriers");
	}

	/**
	 * Runs the aim check at the origin, at mirrored positive and negative positions, and near the
	 * horizontal world limit with a high y, where large coordinates leave double arithmetic the
	 * least spare precision.
	 */
	private static void verifyTranslatedFixtureAimBits() {
		verifyTranslatedFixtureAimBits(new BlockPos(0, 0, 0));
		verifyTranslatedFixtureAimBits(new BlockPos(720, 73, 1_320));
		verifyTranslatedFixtureAimBits(new BlockPos(-720, -73, -1_320));
		verifyTranslatedFixtureAimBits(new BlockPos(29_999_999, 2_047, -29_999_999));
	}

	/**
	 * Subtracts the block origin from the aim in double precision and narrows each axis to float.
	 * The local offsets must then equal 0.125, 0.5 and 0.3874998 bit for bit.
	 */
	private static void verifyTranslatedFixtureAimBits(BlockPos source) {
		Vec3 aim = SurfaceSculptRuntimeProbe.exactFixtureAim(source);
		// floatToRawIntBits compares exact bit patterns, so a one-ulp drift or a negative zero
		// fails where a looser tolerance would pass.
		require(Float.floatToRawIntBits((float) (aim.x - source.getX()))
						== Float.floatToRawIntBits(0.125f)
						&& Float.floatToRawIntBits((float) (aim.y - source.getY()))
						== Float.floatToRawIntBits(0.5f)
						&& Float.floatToRawIntBits((float) (aim.z - source.getZ()))
						== Float.floatToRawIntBits(0.3874998f),
				"fixture aim lost local float bits at " + source + ": " + aim);
	}

	/**
	 * Pins the threshold exactly: 199.999 fails, 200.0 and 200.001 pass, and NaN and positive
	 * infinity must both be rejected.
	 */
	private static void verifySculptFpsGoalBoundary() {
		require(!SurfaceSculptRuntimeProbe.meetsSculptFpsGoal(199.999)
						&& SurfaceSculptRuntimeProbe.meetsSculptFpsGoal(200.0)
						&& SurfaceSculptRuntimeProbe.meetsSculptFpsGoal(200.001)
						&& !SurfaceSculptRuntimeProbe.meetsSculptFpsGoal(Double.NaN)
						&& !SurfaceSculptRuntimeProbe.meetsSculptFpsGoal(Double.POSITIVE_INFINITY),
				"200 FPS validity boundary is not exact and finite");
	}

	/**
	 * Read as unsigned, the bytes are 0, 1, 127, 128, 200 and 255, so exactly three reach 128. A
	 * signed reading would find none, because 127 is the largest signed value.
	 */
	private static void verifyIsoSolidNodeCount() {
		byte[] density = new byte[]{0, 1, 127, -128, -56, -1};
		require(SurfaceSculptRuntimeProbe.countIsoSolidNodes(density, 128) == 3,
				"ISO-solid detached node count does not use the >=128 boundary");
	}

	/**
	 * Builds the benchmark fixture around a fixed anchor and checks its count, uniqueness,
	 * backstops, face mix, reach and spacing.
	 */
	private static void verifyStationarySculptFixture() {
		BlockPos anchor = new BlockPos(512, 96, -1_024);
		SurfaceSculptRuntimeProbe.SculptBenchmarkFixture fixture =
				SurfaceSculptRuntimeProbe.buildSculptBenchmarkFixture(anchor);
		// Three lists of 50 only prove the counts; the owner and backstop uniqueness is checked in
		// the loop below.
		require(fixture.aims().size() == 50
						&& fixture.dirtPositions().size() == 50
						&& fixture.supportPositions().size() == 50,
				"stationary fixture is not exactly 50 unique Dirt/backstop pairs");
		// Worked example: for anchor (512, 96, -1024) the player must stand at (512.5, 95.0,
		// -1021.5).
		require(fixture.playerPosition().equals(new Vec3(anchor.getX() + 0.5,
						anchor.getY() - 1.0, anchor.getZ() + 2.5)),
				"timed fixture player is not stationary at the chamber centre");
		Set<BlockPos> owners = new HashSet<>();
		// A set of backstop positions makes each lookup a hash probe instead of a list scan.
		Set<BlockPos> backstops = new HashSet<>(fixture.supportPositions());
		Map<Direction, Integer> faces = new EnumMap<>(Direction.class);
		double maximumReach = 0.0;
		double minimumSpacing = Double.POSITIVE_INFINITY;
		for (int first = 0; first < fixture.aims().size(); first++) {
			SurfaceSculptRuntimeProbe.SculptAim aim = fixture.aims().get(first);
			// Set.add returns false on a repeat, so a second aim at the same Dirt owner fails at
			// once.
			require(owners.add(aim.owner()), "duplicate timed Dirt owner " + aim.owner());
			// The backstop is the neighbour on the opposite side of the exposed face, the block
			// behind the owner. A NORTH-facing owner needs its backstop to the south.
			require(backstops.contains(aim.owner().relative(aim.face().getOpposite())),
					"missing outside Stone backstop for " + aim);
			require(hitLiesInsideExposedFace(aim),
					"planned wire hit is outside its owner face: " + aim);
			faces.merge(aim.face(), 1, Integer::sum);
			// Reach is measured from the fixture's eye position to the planned hit, not from the
			// player's feet.
			double reach = fixture.eyePosition().distanceTo(aim.hit());
			maximumReach = Math.max(maximumReach, reach);
			require(reach < 2.0,
					"planned wire hit exceeds two-block reach: " + reach);
			// Compares every pair once by starting the inner loop after the outer index: 50 aims
			// give 1,225 distances, and only the smallest is kept.
			for (int second = first + 1; second < fixture.aims().size(); second++) {
				minimumSpacing = Math.min(
						minimumSpacing, aim.hit().distanceTo(fixture.aims().get(second).hit()));
			}
		}
		// 9 faces each for NORTH, SOUTH, EAST, WEST and DOWN plus 5 for UP add up to 50, which
		// matches the size checked above.
		require(faces.getOrDefault(Direction.NORTH, 0) == 9
						&& faces.getOrDefault(Direction.SOUTH, 0) == 9
						&& faces.getOrDefault(Direction.EAST, 0) == 9
						&& faces.getOrDefault(Direction.WEST, 0) == 9
						&& faces.getOrDefault(Direction.DOWN, 0) == 9
						&& faces.getOrDefault(Direction.UP, 0) == 5,
				"fixture is not 4x3x3 walls + 3x3 ceiling + five-point floor: " + faces);
		// The bound is exactly twice 0.37852782, the radius written into the capture fixtures, so
		// no two hit points are closer than one full brush diameter.
		require(minimumSpacing > 0.757_055_64,
				"unique fixture hits overlap one full brush: " + minimumSpacing);
		// The upper bound alone would allow a small fixture; the lower bound keeps at least one
		// hit within 0.04 of the two-block limit.
		require(maximumReach > 1.960 && maximumReach < 2.0,
				"fixture no longer exercises the strict reach edge: " + maximumReach);
	}

	/**
	 * Works in the owner block's local coordinates. The face's own axis must lie on the face plane
	 * within epsilon, and the other two axes must lie strictly inside 0 to 1, so edges and corners
	 * are rejected.
	 */
	private static boolean hitLiesInsideExposedFace(SurfaceSculptRuntimeProbe.SculptAim aim) {
		double x = aim.hit().x - aim.owner().getX();
		double y = aim.hit().y - aim.owner().getY();
		double z = aim.hit().z - aim.owner().getZ();
		boolean insideX = x > 0.0 && x < 1.0;
		boolean insideY = y > 0.0 && y < 1.0;
		boolean insideZ = z > 0.0 && z < 1.0;
		// The tolerance only absorbs double rounding on the plane axis; the open-interval tests on
		// the other axes use no tolerance.
		double epsilon = 1.0e-9;
		// The switch expression covers all six Direction constants, so it needs no default branch.
		return switch (aim.face()) {
			case NORTH -> Math.abs(z) <= epsilon && insideX && insideY;
			case SOUTH -> Math.abs(z - 1.0) <= epsilon && insideX && insideY;
			case WEST -> Math.abs(x) <= epsilon && insideY && insideZ;
			case EAST -> Math.abs(x - 1.0) <= epsilon && insideY && insideZ;
			case DOWN -> Math.abs(y) <= epsilon && insideX && insideZ;
			case UP -> Math.abs(y - 1.0) <= epsilon && insideX && insideZ;
		};
	}

	/**
	 * Text-only checks of the probe's sculpt and drill constants, skill setup, wire capture, ACK
	 * pacing, sampling order and mesh barriers.
	 */
	private static void verifyDeterministicSculptContracts(String sourceText) throws Exception {
		require(sourceText.contains("SCULPT_DRAIN")
						&& sourceText.contains("SCULPT_BENCHMARK_TARGET_COUNT = 50")
						&& sourceText.contains("SCULPT_CHANGED_TARGET = SCULPT_BENCHMARK_TARGET_COUNT")
						&& sourceText.contains("DRILL_CHANGED_TARGET = 5")
						&& sourceText.contains("&& meetsSculptFpsGoal(sculptFps)"),
				"50-change sculpt or five-change straight-drill phase is not explicit");
		require(sourceText.contains("MAX_CHANGED_MUTATIONS = SCULPT_CHANGED_TARGET")
						&& sourceText.contains("+ DRILL_CHANGED_TARGET")
						&& sourceText.contains("FIXED_DIGGING_LEVEL = 6")
						&& sourceText.contains("DIGGING_XP_PER_CHANGE = 4"),
				"bounded mutation/skill constants changed");
		require(sourceText.contains("+ MAX_CHANGED_MUTATIONS + \"-change/\"")
						&& sourceText.contains("MAX_CHANGED_MUTATIONS")
						&& sourceText.contains("* DIGGING_XP_PER_CHANGE")
						&& sourceText.contains("+ (FIXED_DIGGING_LEVEL + 1)")
						&& sourceText.contains("+ FIXED_DIGGING_LEVEL + \"/XP0 snapshot\"")
						&& !sourceText.contains("mutation would cross DIGGING L7")
						&& !sourceText.contains("server did not apply exact DIGGING L6")
						&& !sourceText.contains("bounded 100-change workload"),
				"bounded workload XP diagnostic is not derived from its constants");
		// Recomputes the workload bound locally: 50 sculpt changes plus 5 drill changes give 55 at
		// most.
		int sculpt = 50;
		int drill = 5;
		int maximum = sculpt + drill;
		int xpPerChange = 4;
		int fixedLevel = 6;
		// With level 6 this is 90 + 192 + 180 = 462, while 55 changes at 4 XP each add 220, so the
		// bounded run stays under the level-seven threshold.
		int levelSevenThreshold = 90 + fixedLevel * 32 + fixedLevel * fixedLevel * 5;
		require(sculpt == 50 && drill == 5 && maximum == 55
						&& maximum * xpPerChange < levelSevenThreshold,
				"bounded 55-change workload can cross DIGGING L7");
		require(sourceText.contains("snapshotLevels\", Player.class")
						&& sourceText.contains("snapshotXp\", Player.class")
						&& sourceText.contains("applyServerSnapshot\", ServerPlayer.class")
						&& sourceText.contains("withDigging(")
						&& sourceText.contains("FIXED_DIGGING_LEVEL, 0"),
				"complete server skill snapshot/L6-XP0 setup is missing");
		require(sourceText.contains("Bridge.applySkillSnapshot(player, originalSkillSnapshot)")
						&& sourceText.contains("scheduleEmergencySkillRestore(minecraft, \"level_reset\")")
						&& sourceText.contains("scheduleEmergencySkillRestore(minecraft, \"fail_")
						&& sourceText.contains("scheduleEmergencySkillRestore(minecraft, \"finish_"),
				"normal and failure/abort skill restoration is incomplete");
		require(sourceText.contains("setShovelWireCaptureForRuntimeProbe")
						&& sourceText.contains("lastShovelWireForRuntimeProbe")
						&& sourceText.contains("Bridge.setShovelWireCapture(true)")
						&& sourceText.contains("Bridge.disableShovelWireCaptureBestEffort()"),
				"wire capture lifecycle is incomplete");
		require(sourceText.contains("aimSculptTarget(minecraft, acknowledgedIndex)")
						&& sourceText.contains("wire.ownerLong() != expected.owner().asLong()")
						&& sourceText.contains("wire.faceOrdinal() != expected.face().ordinal()")
						&& sourceText.contains("wireReach >= SCULPT_BENCHMARK_MAX_REACH")
						&& sourceText.contains("tick <= sculptAimStableTick")
						&& sourceText.contains("mutationPacketInFlight")
						&& sourceText.contains("MUTATION_ACK_TIMEOUT_TICKS"),
				"unique-owner/reach, stable aim or one-packet ACK gate is missing");
		// Exactly two occurrences of the pacing guard are required, so a third guard or a dropped
		// one fails the count.
		require(sourceText.contains("MUTATION_POST_ACK_COOLDOWN_TICKS = 4")
						&& count(sourceText, "tick < mutationNextSendTick") == 2
						&& sourceText.contains("Math.max(tick, ack.serverTick())")
						&& sourceText.contains("+ MUTATION_POST_ACK_COOLDOWN_TICKS"),
				"server-ACK-relative mutation pacing is incomplete");
		require(sourceText.contains("vrrw.dev.surfaceSculptRuntimeTest.drillDiagnostic")
						&& sourceText.contains("runtime-straight-drill")
						&& sourceText.contains("drill-diagnostic-start path=")
						&& sourceText.contains("drill-diagnostic-stop path=")
						&& sourceText.contains("stopDrillDiagnostic(\"runtime_drill_complete\")")
						&& sourceText.contains("stopDrillDiagnostic(\"runtime_drill_failure_"),
				"optional post-sample drill diagnostic lifecycle is incomplete");
		// Each counter must be incremented in exactly one place, and that place must be guarded by
		// the CHANGED decision, so a plain send cannot count as a change.
		require(count(sourceText, "sculptChangedAcks++") == 1
						&& count(sourceText, "drillChangedAcks++") == 1
						&& sourceText.contains("decision == MutationAckDecision.CHANGED"),
				"true sends can still be counted as successful changes");
		// The sampler must freeze before the drain phase starts, and publish must come after it;
		// publish is searched only from the drain entry onward.
		int freeze = sourceText.indexOf("SAMPLER.freeze(System.nanoTime())");
		int enterDrain = sourceText.indexOf("enter(Phase.SCULPT_DRAIN");
		int publish = sourceText.indexOf("sculptStats = SAMPLER.publish", enterDrain);
		require(freeze >= 0 && enterDrain > freeze && publish > enterDrain,
				"sample must freeze before drain and publish only after drain");
		// The absence check bans the old pendingMeshes test, so the drain must rely on revision
		// snapshots, not a global pending count.
		require(sourceText.contains("Bridge.clientSculptSyncIdle()")
						&& sourceText.contains("Bridge.meshRevisionSnapshot(sculptMeshSections)")
						&& sourceText.contains("mesh.advancedFrom(sculptBaselineMesh)")
						&& sourceText.contains("mesh.sameRevisions(sculptDrainLastMesh)")
						&& sourceText.contains("mesh.locallyIdle()")
						&& sourceText.contains("minecraft.levelRenderer.hasRenderedAllSections()")
						&& sourceText.contains("SCULPT_DRAIN_QUIET_TICKS")
						&& !sourceText.contains("pendingMeshes == 0"),
				"SCULPT_DRAIN sync/mesh/render/quiet barriers are incomplete");
		require(sourceText.contains("ArenaSummarySlot.SWEEP_FINAL")
						&& sourceText.contains("ArenaSummarySlot.POST_DRILL")
						&& sourceText.contains(
						"serverBaseline.remainingMass() - serverSweepFinal.remainingMass()")
						&& sourceText.contains("drill-correctness-pass")
						&& sourceText.contains("frontTarget.north()")
						&& sourceText.contains("DrillSpanSnapshot")
						&& sourceText.contains("initialServer")
						&& sourceText.contains("endClient"),
				"drill is still folded into the sweep mass/fingerprint result");
		require(sourceText.contains("objanim.surface.performance.fineVertexMemo")
						&& sourceText.contains(
						"objanim.surface.performance.fullMeshCaptureHotSculptBypass"),
				"fineVertexMemo or hot-sculpt capture A/B gate is not logged");
	}

	/**
	 * Text and behaviour checks for the pickaxe-on-Dirt smoke phase: bounded timeouts, call order,
	 * carrier validity, mesh barrier policy, proof validity and restore readiness.
	 */
	private static void verifyPickaxeDirtSmokeContract(String sourceText) throws Exception {
		require(sourceText.contains("WAIT_PICKAXE_SMOKE_SETUP")
						&& sourceText.contains("PICKAXE_SMOKE")
						&& sourceText.contains("WAIT_PICKAXE_SMOKE_RESTORE")
						&& sourceText.contains("PICKAXE_SMOKE_TIMEOUT_TICKS = 200")
						&& sourceText.contains("PICKAXE_SMOKE_RESTORE_TIMEOUT_TICKS = 300"),
				"pickaxe-on-Dirt smoke is not a bounded fail-closed phase");

		// preserveCheck and packet are both searched from the startDestroyBlock match, and the
		// chain then also requires the packet after the preservation check. The ACK is searched
		// from the packet onward.
		int setup = sourceText.indexOf("private static void waitPickaxeSmokeSetup(");
		int startDestroy = sourceText.indexOf("minecraft.gameMode.startDestroyBlock(", setup);
		int preserveCheck = sourceText.indexOf("pickaxeSmokeInitialClient.sameState(", startDestroy);
		int packet = sourceText.indexOf("Bridge.trySculptOnce(true)", startDestroy);
		int ack = sourceText.indexOf(
				"beginMutationAck(minecraft, MutationLane.PICKAXE_SMOKE", packet);
		int setupEnd = sourceText.indexOf("private static void pickaxeSmoke(", ack);
		require(setup >= 0 && startDestroy > setup && preserveCheck > startDestroy
						&& packet > preserveCheck && ack > packet && setupEnd > ack,
				"real startDestroyBlock/preservation/packet/ACK smoke order changed");
		require(sourceText.contains("new ItemStack(Items.NETHERITE_PICKAXE)")
						&& sourceText.contains("pickaxeSmokeChangedAcks++")
						&& count(sourceText, "pickaxeSmokeChangedAcks++") == 1
						&& sourceText.contains("changedAcks == 1")
						&& sourceText.contains("mass > 0 && mass < 65_536")
						&& sourceText.contains("&& visible && stored")
						&& sourceText.contains("endServer.sameState(endClient)"),
				"pickaxe smoke does not prove one visible/stored partial carrier on both sides");

		// The restore method's steps must run in the order block entity removal, Dirt, skill
		// snapshot, shovel copy. The wait method's barriers must then run sync, mesh, render and
		// quiet ticks in that order before the scene phase.
		int restore = sourceText.indexOf("private static void schedulePickaxeSmokeRestore(");
		int removeBe = sourceText.indexOf("world.removeBlockEntity(target);", restore);
		int restoreDirt = sourceText.indexOf("Blocks.DIRT.defaultBlockState()", removeBe);
		int restoreSkill = sourceText.indexOf("Bridge.applySkillSnapshot(player, benchmarkSkillSnapshot)",
				restoreDirt);
		int restoreShovel = sourceText.indexOf("pickaxeSmokeBaselineShovel.copy()", restoreSkill);
		int restoreWait = sourceText.indexOf("private static void waitPickaxeSmokeRestore(");
		int syncIdle = sourceText.indexOf("Bridge.clientSculptSyncIdle()", restoreWait);
		int meshIdle = sourceText.indexOf("Bridge.meshRevisionSnapshot(", restoreWait);
		int renderIdle = sourceText.indexOf("minecraft.levelRenderer.hasRenderedAllSections()", restoreWait);
		int quietTicks = sourceText.indexOf("pickaxeSmokeRestoreQuietTicks++", restoreWait);
		int scene = sourceText.indexOf("enter(Phase.WAIT_SCENE", quietTicks);
		// These two are searched from the start of the text, so the control sample and the timed
		// sculpt sample must both appear after the scene entry anywhere in the file.
		int control = sourceText.indexOf("SAMPLER.start(\"control\"");
		int sculpt = sourceText.indexOf("SAMPLER.start(\"continuous-section-boundary-sculpt\"");
		require(restore >= 0 && removeBe > restore && restoreDirt > removeBe
						&& restoreSkill > restoreDirt && restoreShovel > restoreSkill
						&& restoreWait >= 0 && syncIdle > restoreWait && meshIdle > syncIdle
						&& renderIdle > meshIdle && quietTicks > renderIdle
						&& scene > quietTicks && control > scene && sculpt > control,
				"exact Dirt/BE/skill/shovel restore and untimed quiet barrier order changed");
		require(sourceText.contains("ItemStack.matches(expected, actual)")
						&& sourceText.contains("quietTicks >= State.SCULPT_DRAIN_QUIET_TICKS")
						&& sourceText.contains("mesh.advancedFrom(pickaxeSmokeCarrierMesh)")
						&& sourceText.contains("mesh.sameRevisions(")
						&& sourceText.contains("localPendingMeshes == 0")
						&& sourceText.contains("globalPendingMeshesDiagnostic")
						&& sourceText.contains("pickaxeSmokeProof != null")
						&& sourceText.contains("pickaxeSmokeProof.valid()"),
				"exact shovel or five-tick sync/mesh validity gate is incomplete");
		// The absence checks keep the mesh barrier read-only, since clearing or removing pending
		// entries would let it pass without the rebuild having happened.
		require(sourceText.contains("smoothTerrainPendingRebuilds.get(manager)")
						&& sourceText.contains("pending.containsKey(key)")
						&& sourceText.contains("smoothMeshVersionOf.invoke(")
						&& !sourceText.contains("pending.clear(")
						&& !sourceText.contains("pending.remove("),
				"target-local mesh barrier is not a read-only revision/queue observation");

		// DrillSnapshot is private, so its constructor and check method are opened with
		// setAccessible before any call.
		Class<?> snapshotType = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$DrillSnapshot");
		Constructor<?> snapshotConstructor = snapshotType.getDeclaredConstructor(
				BlockPos.class, boolean.class, boolean.class, boolean.class, boolean.class,
				int.class, boolean.class, boolean.class, int.class, long.class, long.class, String.class);
		snapshotConstructor.setAccessible(true);
		Method smokeCarrier = snapshotType.getDeclaredMethod("isExpectedSmokeCarrierAfter", snapshotType);
		smokeCarrier.setAccessible(true);
		BlockPos target = new BlockPos(31, 97, -48);
		// The initial state is vanilla Dirt, not a carrier, with mass 65,536, visible and stored,
		// at revision and fingerprint zero.
		Object initial = drillSnapshot(snapshotConstructor, target, false, true, false, false,
				65_536, true, true, 0, 0L, 0L, "Block{minecraft:dirt}");
		// The end state is an active carrier with mass 64,000, revision 1 and a new fingerprint;
		// the other four differ from it in one field each.
		Object end = drillSnapshot(snapshotConstructor, target, false, false, true, true,
				64_000, true, true, 1, 1L, 659_918L, "Block{objanim:shovel_sculpted_block}");
		Object zeroMass = drillSnapshot(snapshotConstructor, target, false, false, true, true,
				0, true, true, 1, 1L, 659_918L, "Block{objanim:shovel_sculpted_block}");
		Object fullMass = drillSnapshot(snapshotConstructor, target, false, false, true, true,
				65_536, true, true, 1, 1L, 659_918L, "Block{objanim:shovel_sculpted_block}");
		Object invisible = drillSnapshot(snapshotConstructor, target, false, false, true, true,
				64_000, false, true, 1, 1L, 659_918L, "Block{objanim:shovel_sculpted_block}");
		Object unstored = drillSnapshot(snapshotConstructor, target, false, false, true, true,
				64_000, true, false, 1, 1L, 659_918L, "Block{objanim:shovel_sculpted_block}");
		// The mass must lie strictly between zero and full: 0 and 65,536 are rejected even with
		// every other field matching the accepted end state.
		require((boolean) smokeCarrier.invoke(end, initial)
						&& !(boolean) smokeCarrier.invoke(zeroMass, initial)
						&& !(boolean) smokeCarrier.invoke(fullMass, initial)
						&& !(boolean) smokeCarrier.invoke(invisible, initial)
						&& !(boolean) smokeCarrier.invoke(unstored, initial),
				"pickaxe smoke accepted an empty/full/invisible/unstored carrier");

		// Behaviour, not source text, proves the global RD32 count alone cannot certify the target section.
		Class<?> meshType = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$MeshRevisionSnapshot");
		// The constructor takes a long array and an int array, then two ints; the fixtures below
		// change one of these at a time.
		Constructor<?> meshConstructor = meshType.getDeclaredConstructor(
				long[].class, int[].class, int.class, int.class);
		meshConstructor.setAccessible(true);
		Method locallyIdle = meshType.getDeclaredMethod("locallyIdle");
		Method sameRevisions = meshType.getDeclaredMethod("sameRevisions", meshType);
		Method advancedFrom = meshType.getDeclaredMethod("advancedFrom", meshType);
		for (Method method : new Method[]{locallyIdle, sameRevisions, advancedFrom}) {
			method.setAccessible(true);
		}
		// Baseline and carrier differ only in the first int revision, 4 to 5. The variants change
		// the last int, the third argument, or the revisions.
		Object baselineMesh = meshConstructor.newInstance(
				new long[]{11L, 22L, 33L}, new int[]{4, 10, 0}, 0, 6_954);
		Object carrierMesh = meshConstructor.newInstance(
				new long[]{11L, 22L, 33L}, new int[]{5, 10, 0}, 0, 7_201);
		Object sameCarrierDifferentGlobal = meshConstructor.newInstance(
				new long[]{11L, 22L, 33L}, new int[]{5, 10, 0}, 0, 9_999);
		Object locallyPendingMesh = meshConstructor.newInstance(
				new long[]{11L, 22L, 33L}, new int[]{5, 10, 0}, 1, 6_954);
		Object regressedMesh = meshConstructor.newInstance(
				new long[]{11L, 22L, 33L}, new int[]{3, 11, 0}, 0, 6_954);
		// sameRevisions must ignore the last int (7,201 against 9,999), a third argument of 1 must
		// stop locallyIdle, and revisions {3, 11, 0} must not count as advanced from {4, 10, 0},
		// since one entry went down.
		require((boolean) locallyIdle.invoke(baselineMesh)
						&& (boolean) advancedFrom.invoke(carrierMesh, baselineMesh)
						&& (boolean) sameRevisions.invoke(carrierMesh, sameCarrierDifferentGlobal)
						&& !(boolean) locallyIdle.invoke(locallyPendingMesh)
						&& !(boolean) advancedFrom.invoke(regressedMesh, baselineMesh),
				"local mesh revision policy depends on global RD32 count or accepts local work");

		// The proof constructor takes five snapshots, three flags, five ints, two mesh snapshots
		// and a final int; each variant below changes one field of the valid proof.
		Class<?> proofType = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$PickaxeSmokeProof");
		Constructor<?> proofConstructor = proofType.getDeclaredConstructor(
				snapshotType, snapshotType, snapshotType, snapshotType, snapshotType,
				boolean.class, boolean.class, boolean.class,
				int.class, int.class, int.class, int.class, int.class,
				meshType, meshType, int.class);
		proofConstructor.setAccessible(true);
		Method proofValid = proofType.getDeclaredMethod("valid");
		proofValid.setAccessible(true);
		// The valid proof keeps the target unchanged in its first three snapshots and shows the
		// carrier in the last two, with every flag true and a carrier mesh advanced from the
		// baseline.
		Object validProof = proofConstructor.newInstance(initial, initial, initial, end, end,
				true, true, true, 1, 6, 0, 6, 4,
				baselineMesh, carrierMesh, 5);
		// The third snapshot already shows the carrier, meaning the block changed before the
		// packet step, so the proof must fail.
		Object changedByVanilla = proofConstructor.newInstance(initial, initial, end, end, end,
				true, true, true, 1, 6, 0, 6, 4,
				baselineMesh, carrierMesh, 5);
		Object missingPacket = proofConstructor.newInstance(initial, initial, initial, end, end,
				true, true, false, 1, 6, 0, 6, 4,
				baselineMesh, carrierMesh, 5);
		// Only the fifth int changes, 4 to 8, matching the wrong-XP message. Passing the baseline
		// mesh twice gives a stale mesh with no advance.
		Object wrongXp = proofConstructor.newInstance(initial, initial, initial, end, end,
				true, true, true, 1, 6, 0, 6, 8,
				baselineMesh, carrierMesh, 5);
		Object staleMesh = proofConstructor.newInstance(initial, initial, initial, end, end,
				true, true, true, 1, 6, 0, 6, 4,
				baselineMesh, baselineMesh, 5);
		require((boolean) proofValid.invoke(validProof)
						&& !(boolean) proofValid.invoke(changedByVanilla)
						&& !(boolean) proofValid.invoke(missingPacket)
						&& !(boolean) proofValid.invoke(wrongXp)
						&& !(boolean) proofValid.invoke(staleMesh),
				"pickaxe proof accepts vanilla destruction, no packet, wrong XP, or stale mesh");

		// Takes the first declared constructor, so the restore status type is expected to declare
		// just one.
		Class<?> restoreType = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$PickaxeSmokeRestoreStatus");
		Constructor<?> restoreConstructor = restoreType.getDeclaredConstructors()[0];
		restoreConstructor.setAccessible(true);
		Method ready = restoreType.getDeclaredMethod("ready");
		Method withQuietTicks = restoreType.getDeclaredMethod("withQuietTicks", int.class);
		ready.setAccessible(true);
		withQuietTicks.setAccessible(true);
		// Twelve flags, then a local pending count of 0, a global count of 6,954, two more flags
		// and 5 quiet ticks.
		Object readyStatus = restoreConstructor.newInstance(
				true, true, true, true, true,
				true, true, true, true, true, true, true,
				0, 6_954, true, true, 5);
		// withQuietTicks returns a new status; four quiet ticks must fall one short of ready.
		Object fourQuietTicks = withQuietTicks.invoke(readyStatus, 4);
		Object pendingMesh = restoreConstructor.newInstance(
				true, true, true, true, true,
				true, true, true, true, true, true, true,
				1, 6_954, true, true, 5);
		Object missingClientShovel = restoreConstructor.newInstance(
				true, true, true, true, true,
				true, true, true, false, true, true, true,
				0, 6_954, true, true, 5);
		// Only the global count grows to 50,000. Readiness must still hold, since a backlog
		// elsewhere in the world must not block this local barrier.
		Object globalBacklogOnly = restoreConstructor.newInstance(
				true, true, true, true, true,
				true, true, true, true, true, true, true,
				0, 50_000, true, true, 5);
		require((boolean) ready.invoke(readyStatus)
						&& !(boolean) ready.invoke(fourQuietTicks)
						&& !(boolean) ready.invoke(pendingMesh)
						&& !(boolean) ready.invoke(missingClientShovel)
						&& (boolean) ready.invoke(globalBacklogOnly),
				"pickaxe restore barrier accepts <5 quiet ticks, mesh work, or wrong shovel");
	}

	/**
	 * Loads the rule class without initializing it, then checks its classify results for fixed
	 * argument sets.
	 */
	private static void verifyMutationAckRules() throws Exception {
		Class<?> rules = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$MutationAckRules",
				false,
				SurfaceSculptRuntimeProbe.class.getClassLoader());
		Method classify = rules.getDeclaredMethod("classify",
				int.class, int.class, int.class, int.class, int.class);
		classify.setAccessible(true);
		// With the last three arguments fixed at 24, 6 and 4, a second argument of 20 waits, 24
		// counts as changed and 28 is invalid; a first argument of 7 is invalid even at 0.
		require("WAIT".equals(classify.invoke(null, 6, 20, 24, 6, 4).toString()),
				"unchanged XP is not a wait state");
		require("CHANGED".equals(classify.invoke(null, 6, 24, 24, 6, 4).toString()),
				"exact +4 XP is not a changed ACK");
		require("INVALID".equals(classify.invoke(null, 6, 28, 24, 6, 4).toString()),
				"unexpected XP delta was accepted");
		require("INVALID".equals(classify.invoke(null, 7, 0, 24, 6, 4).toString()),
				"DIGGING level transition was accepted");
	}

	/**
	 * Checks that the snapshot copies its arrays on the way in and out and that withDigging
	 * changes only the chosen index.
	 */
	private static void verifySkillSnapshotIsolation() throws Exception {
		Class<?> type = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$SkillSnapshot");
		Constructor<?> constructor = type.getDeclaredConstructor(int[].class, int[].class, float.class);
		constructor.setAccessible(true);
		int[] levels = new int[]{1, 2, 3, 4, 5, 42};
		int[] xp = new int[]{6, 7, 8, 9, 10, 99};
		// The caller's arrays are changed after construction, so the snapshot must hold its own
		// copies to keep reporting 42 and 99 at index 5.
		Object original = constructor.newInstance(levels, xp, 37.5F);
		levels[5] = 88;
		xp[5] = 777;
		Method withDigging = type.getDeclaredMethod("withDigging", int.class, int.class, int.class);
		Method levelAt = type.getDeclaredMethod("levelAt", int.class);
		Method xpAt = type.getDeclaredMethod("xpAt", int.class);
		Method sameState = type.getDeclaredMethod("sameState", type);
		Method levelsCopy = type.getDeclaredMethod("levelsCopy");
		for (Method method : new Method[]{
				withDigging, levelAt, xpAt, sameState, levelsCopy}) {
			method.setAccessible(true);
		}
		require((int) levelAt.invoke(original, 5) == 42
						&& (int) xpAt.invoke(original, 5) == 99,
				"skill snapshot did not defensively copy its arrays");
		// Sets index 5 to level 6 with XP 0. Index 4 must keep level 5 and XP 10.
		Object fixed = withDigging.invoke(original, 5, 6, 0);
		require((int) levelAt.invoke(fixed, 5) == 6
						&& (int) xpAt.invoke(fixed, 5) == 0
						&& (int) levelAt.invoke(fixed, 4) == 5
						&& (int) xpAt.invoke(fixed, 4) == 10,
				"fixed DIGGING snapshot changed another skill");
		// Writing into the returned array must not reach the snapshot, and the new snapshot must
		// no longer equal the first one.
		int[] leaked = (int[]) levelsCopy.invoke(fixed);
		leaked[0] = 90;
		require((int) levelAt.invoke(fixed, 0) == 1
						&& !(boolean) sameState.invoke(original, fixed),
				"skill snapshot exposes mutable state or ignores DIGGING change");
	}

	/**
	 * The folded hash must ignore the dispatch tick but track the payload bits.
	 */
	private static void verifyComparableWireHash() throws Exception {
		Class<?> type = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$SculptWireTuple");
		Constructor<?> constructor = type.getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		Method initialHash = type.getDeclaredMethod("initialHash");
		Method foldHash = type.getDeclaredMethod("foldHash", long.class);
		initialHash.setAccessible(true);
		foldHash.setAccessible(true);
		// Both variants fold from the same static seed, so any difference comes only from the
		// tuple fields.
		long initial = ((Number) initialHash.invoke(null)).longValue();
		// The three tuples differ from the first in one argument each: the tick 1,000 becomes
		// 2,000, or the third int 11 becomes 12.
		Object first = wire(constructor, 101L, 3, 11, 1_000L);
		Object differentTick = wire(constructor, 101L, 3, 11, 2_000L);
		Object differentPayload = wire(constructor, 101L, 3, 12, 1_000L);
		long firstHash = ((Number) foldHash.invoke(first, initial)).longValue();
		long tickHash = ((Number) foldHash.invoke(differentTick, initial)).longValue();
		long payloadHash = ((Number) foldHash.invoke(differentPayload, initial)).longValue();
		require(firstHash == tickHash, "wire payload hash includes non-comparable dispatch timing");
		require(firstHash != payloadHash, "wire payload hash ignores serialized float bits");
	}

	/**
	 * Checks the straight-drill rules at three levels: single-block snapshots, front and back
	 * spans, and the combined server and client proof for 5 changes.
	 */
	private static void verifyStraightDrillContract() throws Exception {
		int drillTarget = 5;
		Class<?> snapshotType = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$DrillSnapshot");
		Constructor<?> snapshotConstructor = snapshotType.getDeclaredConstructor(
				BlockPos.class, boolean.class, boolean.class, boolean.class, boolean.class,
				int.class, boolean.class, boolean.class, int.class, long.class, long.class, String.class);
		snapshotConstructor.setAccessible(true);
		Method fullStart = snapshotType.getDeclaredMethod("isExpectedFullStart");
		Method partialAfter = snapshotType.getDeclaredMethod(
				"isExpectedPartialCarrierAfter", snapshotType);
		fullStart.setAccessible(true);
		partialAfter.setAccessible(true);

		// The back block is the north neighbour of the front, the axis the span check requires.
		BlockPos frontPos = new BlockPos(19, 83, 1_280);
		BlockPos backPos = frontPos.north();
		Object initialFront = drillSnapshot(snapshotConstructor, frontPos, false, true, false, false,
				65_536, true, true, 0, 0L, 0L, "Block{minecraft:dirt}");
		Object initialBack = drillSnapshot(snapshotConstructor, backPos, false, true, false, false,
				65_536, true, true, 0, 0L, 0L, "Block{minecraft:dirt}");
		// Both ends are active visible carriers with masses 24,000 and 61,000 and non-zero
		// revisions and fingerprints.
		Object endFront = drillSnapshot(snapshotConstructor, frontPos, false, false, true, true,
				24_000, true, true, 17, 4L, 4_369L, "Block{objanim:shovel_sculpted_block}");
		Object endBack = drillSnapshot(snapshotConstructor, backPos, false, false, true, true,
				61_000, true, true, 3, 1L, 8_738L, "Block{objanim:shovel_sculpted_block}");
		require((boolean) fullStart.invoke(initialFront) && (boolean) fullStart.invoke(initialBack),
				"both full vanilla Dirt blocks are not accepted as the drill start");
		require((boolean) partialAfter.invoke(endFront, initialFront)
						&& (boolean) partialAfter.invoke(endBack, initialBack),
				"active visible partial front/back carriers are not accepted");

		// Each invalid case changes one thing: a Stone start that is not vanilla Dirt, mass 2,048
		// or full 65,536, revision 0, or fingerprint 0.
		Object stoneStart = drillSnapshot(snapshotConstructor, backPos, false, false, false, false,
				65_536, true, true, 0, 0L, 0L, "Block{minecraft:stone}");
		Object tooSmall = drillSnapshot(snapshotConstructor, frontPos, false, false, true, true,
				2_048, true, true, 0, 5L, 13_107L, "Block{objanim:shovel_sculpted_block}");
		Object stillFull = drillSnapshot(snapshotConstructor, frontPos, false, false, true, true,
				65_536, true, true, 0, 5L, 13_107L, "Block{objanim:shovel_sculpted_block}");
		Object staleRevision = drillSnapshot(snapshotConstructor, frontPos, false, false, true, true,
				24_000, true, true, 0, 0L, 13_107L, "Block{objanim:shovel_sculpted_block}");
		Object staleFingerprint = drillSnapshot(snapshotConstructor, frontPos, false, false, true, true,
				24_000, true, true, 0, 5L, 0L, "Block{objanim:shovel_sculpted_block}");
		require(!(boolean) fullStart.invoke(stoneStart),
				"full Stone is accepted as the required vanilla Dirt start");
		require(!(boolean) partialAfter.invoke(tooSmall, initialFront)
						&& !(boolean) partialAfter.invoke(stillFull, initialFront)
						&& !(boolean) partialAfter.invoke(staleRevision, initialFront)
						&& !(boolean) partialAfter.invoke(staleFingerprint, initialFront),
				"mass/revision/fingerprint boundary accepted an invalid end carrier");

		Class<?> spanType = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$DrillSpanSnapshot");
		Constructor<?> spanConstructor = spanType.getDeclaredConstructor(snapshotType, snapshotType);
		spanConstructor.setAccessible(true);
		Method spanFullStart = spanType.getDeclaredMethod("isExpectedFullStart");
		Method spanPartialAfter = spanType.getDeclaredMethod("isExpectedPartialEndAfter", spanType);
		Method spanSameState = spanType.getDeclaredMethod("sameState", spanType);
		for (Method method : new Method[]{spanFullStart, spanPartialAfter, spanSameState}) {
			method.setAccessible(true);
		}
		Object initial = spanConstructor.newInstance(initialFront, initialBack);
		Object end = spanConstructor.newInstance(endFront, endBack);
		// The second block lies east of the front instead of north, so the pair is not a straight
		// front and back span.
		Object wrongAxis = spanConstructor.newInstance(initialFront,
				drillSnapshot(snapshotConstructor, frontPos.east(), false, true, false, false,
						65_536, true, true, 0, 0L, 0L, "Block{minecraft:dirt}"));
		require((boolean) spanFullStart.invoke(initial)
						&& (boolean) spanPartialAfter.invoke(end, initial)
						&& !(boolean) spanFullStart.invoke(wrongAxis),
				"front/back straight-axis span contract is invalid");

		Class<?> proofType = Class.forName(
				SurfaceSculptRuntimeProbe.class.getName() + "$DrillProof");
		Constructor<?> proofConstructor = proofType.getDeclaredConstructor(
				spanType, spanType, spanType, spanType, int.class, int.class, int.class, int.class);
		proofConstructor.setAccessible(true);
		Method proofValid = proofType.getDeclaredMethod("valid");
		proofValid.setAccessible(true);
		// The four spans fill the constructor's four span slots, initial twice and end twice, and
		// drillTarget fills all four counters.
		Object validProof = proofConstructor.newInstance(initial, initial, end, end,
				drillTarget, drillTarget, drillTarget, drillTarget);
		require((boolean) proofValid.invoke(validProof),
				"matching server/client front/back proof is rejected");
		// This client back block differs from the server's only by one mass unit, 60,999 against
		// 61,000, which must break both span equality and the proof.
		Object mismatchedClientBack = drillSnapshot(snapshotConstructor, backPos, false, false, true, true,
				60_999, true, true, 3, 1L, 8_738L, "Block{objanim:shovel_sculpted_block}");
		Object mismatchedClient = spanConstructor.newInstance(endFront, mismatchedClientBack);
		Object invalidParityProof = proofConstructor.newInstance(initial, initial, end, mismatchedClient,
				drillTarget, drillTarget, drillTarget, drillTarget);
		require(!(boolean) proofValid.invoke(invalidParityProof)
						&& !(boolean) spanSameState.invoke(end, mismatchedClient),
				"client/server mass mismatch is accepted by DrillProof");
	}

	/**
	 * Passes arguments in the constructor's positional order, so the parameter names here are the
	 * only labels for the fixtures' boolean and number positions.
	 */
	private static Object drillSnapshot(
			Constructor<?> constructor, BlockPos position, boolean air, boolean vanillaDirt,
			boolean carrier, boolean active, int mass, boolean visible, boolean stored,
			int remainder, long revision, long fingerprint, String state) throws Exception {
		return constructor.newInstance(position, air, vanillaDirt, carrier, active, mass,
				visible, stored, remainder, revision, fingerprint, state);
	}

	/**
	 * Fills every field but owner, face, the third int and the dispatch tick with fixed values, so
	 * the hash check can change one field at a time.
	 */
	private static Object wire(
			Constructor<?> constructor, long owner, int face, int hitURawBits, long dispatchTick)
			throws Exception {
		return constructor.newInstance(
				owner, face, hitURawBits, 12, 13, 14, 15, 16, 17, 18,
				dispatchTick, 0L, 0L, 1L);
	}

	/**
	 * The capture differs only in metadata mass, kind, event owner or expected correlations. The
	 * cause only has to be a RuntimeException, a looser check than the IllegalStateException
	 * required elsewhere.
	 */
	private static void expectRejected(
			Method parse, BlockPos source, long session, long correlation,
			int metadataInitialMass, int expectedInitialMass,
			String kind, BlockPos eventSource, Set<Long> expected, String message) throws Exception {
		Path capture = writeCapture(source, session, correlation,
				kind, eventSource, metadataInitialMass, 561, 0L, 0L, 0L);
		try {
			// Method.invoke wraps a parser exception in InvocationTargetException, so a normal
			// return reaches the AssertionError line and marks an accepted bad capture.
			parse.invoke(null, capture, capture, session, source, expectedInitialMass, expected);
			throw new AssertionError(message);
		} catch (InvocationTargetException expectedFailure) {
			require(expectedFailure.getCause() instanceof RuntimeException,
					"unexpected parser failure: " + expectedFailure.getCause());
		} finally {
			Files.deleteIfExists(capture);
		}
	}

	/**
	 * Writes a capture whose excavation event has the given phase, changed flag and removed count.
	 */
	private static void expectRejectedEvent(
			Method parse, BlockPos source, long session, long correlation, int initialMass,
			String phase, boolean changed, int removed, String message) throws Exception {
		Path capture = writeCapture(source, session, correlation,
				"SHOVEL", source, initialMass, removed, 0L, 0L, 0L, phase, changed);
		expectRejectedCapture(parse, capture, source, session, correlation, initialMass, message);
	}

	/**
	 * Starts from a valid capture and adds a second excavation event for the same source under
	 * correlation+1, which the parser must reject with IllegalStateException.
	 */
	private static void expectRejectedExtraSourceEvent(
			Method parse, BlockPos source, long session, long correlation,
			int initialMass) throws Exception {
		Path capture = writeCapture(source, session, correlation,
				"SHOVEL", source, initialMass, 561, 0L, 0L, 0L);
		try {
			String text = Files.readString(capture, StandardCharsets.UTF_8);
			String extra = "{\"schema\":1,\"type\":\"event\",\"session\":" + session
					+ ",\"category\":\"excavation\",\"phase\":\"changed\",\"side\":\"server\","
					+ "\"correlation\":" + (correlation + 1L)
					+ ",\"details\":\"owner=" + source + ";kind=SHOVEL;changed=true;"
					+ "removed=11;touched=1\"}\n";
			// The extra event goes right before the session_end line, so it lies inside the
			// session and the file still ends properly.
			text = text.replace("{\"schema\":1,\"type\":\"session_end\"",
					extra + "{\"schema\":1,\"type\":\"session_end\"");
			Files.writeString(capture, text, StandardCharsets.UTF_8);
			try {
				parse.invoke(null, capture, capture, session, source, initialMass,
						Set.of(correlation));
				throw new AssertionError("extra Source+SHOVEL correlation accepted");
			} catch (InvocationTargetException expectedFailure) {
				require(expectedFailure.getCause() instanceof IllegalStateException,
						"unexpected extra-event parser failure: " + expectedFailure.getCause());
			}
		} finally {
			Files.deleteIfExists(capture);
		}
	}

	/**
	 * Runs the parser on a prepared capture, requires IllegalStateException as the cause, and
	 * always deletes the file.
	 */
	private static void expectRejectedCapture(
			Method parse, Path capture, BlockPos source, long session, long correlation,
			int initialMass, String message) throws Exception {
		try {
			parse.invoke(null, capture, capture, session, source, initialMass, Set.of(correlation));
			throw new AssertionError(message);
		} catch (InvocationTargetException expectedFailure) {
			require(expectedFailure.getCause() instanceof IllegalStateException,
					"unexpected parser failure: " + expectedFailure.getCause());
		} finally {
			Files.deleteIfExists(capture);
		}
	}

	/**
	 * Writes a valid capture, replaces every occurrence of the needle, and expects rejection.
	 */
	private static void expectRejectedEdit(
			Method parse, BlockPos source, long session, long correlation, int initialMass,
			String needle, String replacement, String message) throws Exception {
		Path capture = writeCapture(source, session, correlation,
				"SHOVEL", source, initialMass, 561, 0L, 0L, 0L);
		String before = Files.readString(capture, StandardCharsets.UTF_8);
		String after = before.replace(needle, replacement);
		// If the needle no longer matches, the capture would stay valid; this guard stops an
		// outdated needle from turning the case into an accepted capture.
		require(!before.equals(after), "diagnostic edit fixture did not match: " + needle);
		Files.writeString(capture, after, StandardCharsets.UTF_8);
		expectRejectedCapture(parse, capture, source, session, correlation, initialMass, message);
	}

	/**
	 * The default overload writes a changed=true excavation event with phase "changed", the shape
	 * used by the valid capture.
	 */
	private static Path writeCapture(
			BlockPos metadataSource, long session, long correlation,
			String kind, BlockPos eventSource, int initialMass, int removed,
			long droppedCritical, long droppedOther, long droppedBulk) throws Exception {
		return writeCapture(metadataSource, session, correlation, kind, eventSource,
				initialMass, removed, droppedCritical, droppedOther, droppedBulk,
				"changed", true);
	}

	/**
	 * Writes six NDJSON lines: session_start with metadata, then client_target/packet_send,
	 * shovel_packet/ray_accepted, the excavation event, shovel_packet/mutation_changed, and
	 * session_end with the drop counters.
	 */
	private static Path writeCapture(
			BlockPos metadataSource, long session, long correlation,
			String kind, BlockPos eventSource, int initialMass, int removed,
			long droppedCritical, long droppedOther, long droppedBulk,
			String phase, boolean changed) throws Exception {
		// createTempFile makes a new uniquely named file for each call; callers delete it in
		// finally blocks.
		Path output = Files.createTempFile("vrrw-detached-diagnostic-", ".ndjson");
		// The hit comes from the metadata source, while owners and targets in the events use
		// eventSource, so moving only eventSource produces the foreign-source case.
		Vec3 expectedHit = SurfaceSculptRuntimeProbe.exactFixtureAim(metadataSource);
		Vec3 expectedNormal = new Vec3(0.0, 0.0, 1.0);
		// Metadata is one semicolon-separated string. The fingerprint is printed with
		// Long.toUnsignedString, so the negative long appears as its unsigned decimal form.
		String metadata = "source=" + metadataSource + ";sourceLong=" + metadataSource.asLong()
				+ ";initialMass=" + initialMass
				+ ";fixtureRevision=1;fixtureFingerprint="
				+ Long.toUnsignedString(-4_932_647_038_258_746_956L)
				+ ";diggingLevel=6"
				+ ";hitXBits=" + Float.floatToRawIntBits(0.125f)
				+ ";hitYBits=" + Float.floatToRawIntBits(0.5f)
				+ ";hitZBits=" + Float.floatToRawIntBits(0.3874998f)
				+ ";normalXBits=" + Float.floatToRawIntBits(0.0f)
				+ ";normalYBits=" + Float.floatToRawIntBits(0.0f)
				+ ";normalZBits=" + Float.floatToRawIntBits(1.0f)
				+ ";radiusBits=" + Float.floatToRawIntBits(0.37852782f)
				+ ";depthBits=" + Float.floatToRawIntBits(0.2781f)
				+ ";expectedRemoved=561"
				+ ";expectedDetached=7567"
				+ ";expectedNodes=60"
				+ ";mixedHalo=dirt,stone,grass";
		// The excavation details carry the radius and depth as decimal text, while the metadata
		// carries them as raw float bits.
		String details = "owner=" + eventSource + ";kind=" + kind
				+ ";radius=0.37852782;depth=0.27810001"
				+ ";reason=test;changed=" + changed + ";removed=" + removed
				+ ";touched=1";
		// Prefixing "Mutable" makes the client owner read like the printed form of a mutable block
		// position, not the plain BlockPos text used by server events.
		String mutableOwner = "Mutable" + eventSource;
		// Every event uses the same session and correlation, so the parser can join the four
		// stages of one dispatch.
		String text = "{\"schema\":1,\"type\":\"session_start\",\"session\":" + session
				+ ",\"metadata\":\"" + metadata + "\"}\n"
				+ "{\"schema\":1,\"type\":\"event\",\"session\":" + session
				+ ",\"side\":\"client\",\"category\":\"client_target\",\"phase\":\"packet_send\","
				+ "\"correlation\":" + correlation
				+ ",\"details\":\"owner=" + mutableOwner + ";face=south"
				+ ";hit=" + expectedHit + ";normal=" + expectedNormal + "\"}\n"
				+ "{\"schema\":1,\"type\":\"event\",\"session\":" + session
				+ ",\"side\":\"server\",\"category\":\"shovel_packet\",\"phase\":\"ray_accepted\","
				+ "\"correlation\":" + correlation
				+ ",\"details\":\"hint=" + eventSource + ";target=" + eventSource
				+ ";hit=" + expectedHit + "\"}\n"
				+ "{\"schema\":1,\"type\":\"event\",\"session\":" + session
				+ ",\"side\":\"server\",\"category\":\"excavation\",\"phase\":\"" + phase
				+ "\",\"correlation\":" + correlation
				+ ",\"details\":\"" + details + "\"}\n"
				+ "{\"schema\":1,\"type\":\"event\",\"session\":" + session
				+ ",\"side\":\"server\",\"category\":\"shovel_packet\","
				+ "\"phase\":\"mutation_changed\",\"correlation\":" + correlation
				+ ",\"details\":\"owner=" + eventSource + ";snow=false;removed=" + removed
				+ ";touched=1;radius=0.37852782"
				+ ";strength=0.27810001\"}\n"
				+ "{\"schema\":1,\"type\":\"session_end\",\"session\":" + session
				+ ",\"droppedBulk\":" + droppedBulk
				+ ",\"droppedContext\":0,\"droppedCritical\":" + droppedCritical
				+ ",\"droppedMarks\":0,\"droppedOther\":" + droppedOther
				+ ",\"exportFailure\":null,\"reason\":\"runtime_detached_settled\"}\n";
		Files.writeString(output, text, StandardCharsets.UTF_8);
		return output;
	}

	/**
	 * Calls a no-argument accessor by name and widens any Number result to long, so int and long
	 * record components can be compared the same way.
	 */
	private static long number(Object record, String accessor) throws Exception {
		Method method = record.getClass().getDeclaredMethod(accessor);
		method.setAccessible(true);
		return ((Number) method.invoke(record)).longValue();
	}

	/**
	 * Counts occurrences that do not overlap, because each search resumes after the previous
	 * match: count("aaaa", "aa") is 2, not 3.
	 */
	private static int count(String text, String value) {
		int count = 0;
		for (int offset = 0; (offset = text.indexOf(value, offset)) >= 0; offset += value.length()) {
			count++;
		}
		return count;
	}

	/**
	 * Throws AssertionError even when the JVM runs without -ea, unlike the assert statement.
	 */
	private static void require(boolean value, String message) {
		if (!value) {
			throw new AssertionError(message);
		}
	}
}
